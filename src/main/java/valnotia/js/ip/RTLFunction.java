package valnotia.js.ip;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

/** A script function implemented in Java: a method of a BaseClass bound to its object,
  * or, prepared as constructor, the constructor of a BaseClass. */
public class RTLFunction extends BaseObj implements CtorAccess
{
	private BaseClass	pFuncClass;
	private BaseClass	pCtorClass;
	private BaseObj		pThis;
	private String		sMethod;

	/** iFlags: attributes of the native function; all of them behave alike here */
	public RTLFunction( RootTaskManager pMgr, int iFlags, BaseClass pFuncClass )
	{
		super( pMgr );
		this.pFuncClass = pFuncClass;
	}

	RTLFunction( BaseObj pThis, BaseClass pFuncClass, String sMethod )
	{
		// Bound methods get no flags.
		this( pThis.getRootMgr(), 0, pFuncClass );
		this.pThis = pThis;
		this.sMethod = sMethod;
	}

	/** new then makes objects of that class */
	public void prepareAsCtor( BaseClass pCtorClass )
	{
		this.pCtorClass = pCtorClass;
	}

	public String getClassName()
	{
		return "Function";
	}

	public Object call( Context cx, Scriptable pScope, Scriptable pThisObj, Object[] aArgs )
	{
		// A bound method ignores pThisObj and always runs on the object it was bound to.
		if( sMethod != null )
			return pFuncClass.invoke( pThis, sMethod, aArgs );
		// An unbound function called plainly behaves as new.
		return construct( cx, pScope, aArgs );
	}

	public Scriptable construct( Context cx, Scriptable pScope, Object[] aArgs )
	{
		// Only a function prepared as constructor can make objects.
		if( pCtorClass == null )
			throw Context.reportRuntimeError( sMethod + " is not a constructor" );
		return pCtorClass.construct( getRootMgr(), aArgs );
	}
}
