/*
 * Gives a root object Rhino's safe standard objects as its prototype, then defines Packages on the
 * root itself.
 */
package valnotia.js.ne;

import org.mozilla.javascript.Context;

import valnotia.js.base.Identifier;
import valnotia.js.ip.BaseObj;
import valnotia.js.ip.Ip;
import valnotia.js.ip.Package;
import valnotia.js.ip.RootTaskManager;
import valnotia.memory.AtomUnion;

/** Makes a root object a script global: the standard objects, and Packages. */
public class RunTime
{
	public RunTime( BaseObj pRoot, RootTaskManager pMgr )
	{
		// A Context is needed only to build the standard objects and is left right after.
		Context cx = Ip.enter( pMgr, null );
		try
		{
			pRoot.setPrototype( cx.initSafeStandardObjects() );
		}
		finally
		{
			Context.exit();
		}
		defineObject( pRoot, "Packages", new Package( pMgr ) );
	}

	protected static void defineObject( BaseObj pRoot, String sName, Object pObj )
	{
		pRoot.newRTLObjectProperty( new Identifier( sName ), new AtomUnion( pObj ), 0, AtomUnion.OBJECT );
	}
}
