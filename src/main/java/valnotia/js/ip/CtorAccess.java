package valnotia.js.ip;

import org.mozilla.javascript.Function;

/** The constructor of a class of BaseObjs. */
public interface CtorAccess extends Function
{
}
