package valnotia.js.uno;

import valnotia.js.ip.NativeDbgListener;

/** The debugging listener that the bridge hands to Engine. */
public interface DbgListener extends NativeDbgListener
{
}
