package valnotia.js.ip;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/** The base of the classes JavaCallback generates: each call of an interface method
  * runs the bound script object's function of the same name. */
public class JavaJSWrapper
{
	/** the bound script object */
	Scriptable pObj;

	/**
	 * Required: create() instantiates the generated subclasses through this no-argument
	 * constructor.
	 */
	public JavaJSWrapper()
	{
	}

	/** an instance of the class for aInterface bound to pObj */
	static Object create( Class aInterface, Scriptable pObj )
	{
		try
		{
			JavaJSWrapper pWrapper = (JavaJSWrapper)JavaCallback.getJavaJSWrapperClass( aInterface )
				.getDeclaredConstructor().newInstance();
			pWrapper.pObj = pObj;
			return pWrapper;
		}
		catch( ReflectiveOperationException e )
		{
			// A reflective failure reaches the caller as a script runtime error.
			throw Context.throwAsScriptRuntimeEx( e );
		}
	}

	/** runs the function; undefined when the object has none of that name */
	private Object invoke( String sName, Object[] aArgs )
	{
		Scriptable pTop = ScriptableObject.getTopLevelScope( pObj );
		// Without a BaseObj top scope the manager is null, so no Debugger is attached for this
		// call.
		RootTaskManager pMgr = pTop instanceof BaseObj ? ((BaseObj)pTop).getRootMgr() : null;
		// Enters a Context of its own because the Java caller may be on a thread without one; no
		// Ip is given, so mode 512 cannot stop this call.
		Context cx = Ip.enter( pMgr, null );
		try
		{
			Object pFunc = ScriptableObject.getProperty( pObj, sName );
			// Returning null lets the typed variants yield false or 0.
			if( !(pFunc instanceof Function) )
				return null;
			Object[] aJSArgs = new Object[ aArgs.length ];
			for( int i = 0; i < aArgs.length; i++ )
				aJSArgs[i] = BaseObj.toScript( aArgs[i], pMgr );
			return ((Function)pFunc).call( cx, pTop, pObj, aJSArgs );
		}
		finally
		{
			Context.exit();
		}
	}

	public void invokeV( String sName, Object[] aArgs )		{ invoke( sName, aArgs ); }
	public boolean invokeZ( String sName, Object[] aArgs )	{ return Context.toBoolean( invoke( sName, aArgs ) ); }
	/**
	 * A double goes to int before narrowing, so 300 gives 44 and NaN gives 0.
	 */
	public byte invokeB( String sName, Object[] aArgs )		{ return (byte)Context.toNumber( invoke( sName, aArgs ) ); }
	public short invokeS( String sName, Object[] aArgs )	{ return (short)Context.toNumber( invoke( sName, aArgs ) ); }
	public int invokeI( String sName, Object[] aArgs )		{ return (int)Context.toNumber( invoke( sName, aArgs ) ); }
	public long invokeJ( String sName, Object[] aArgs )		{ return (long)Context.toNumber( invoke( sName, aArgs ) ); }
	public float invokeF( String sName, Object[] aArgs )	{ return (float)Context.toNumber( invoke( sName, aArgs ) ); }
	public double invokeD( String sName, Object[] aArgs )	{ return Context.toNumber( invoke( sName, aArgs ) ); }
	public Object invokeL( String sName, Object[] aArgs )	{ return BaseObj.toJava( invoke( sName, aArgs ) ); }

	public char invokeC( String sName, Object[] aArgs )
	{
		String sRet = Context.toString( invoke( sName, aArgs ) );
		// An empty result gives char 0.
		return sRet.length() > 0 ? sRet.charAt( 0 ) : 0;
	}

	/** the result converted to the class named sClassName, or null */
	public Object invokeL( String sClassName, String sName, Object[] aArgs )
	{
		Object pRet = invoke( sName, aArgs );
		try
		{
			pRet = BaseClass.convert( pRet, Class.forName( sClassName ), true );
		}
		catch( ClassNotFoundException e )
		{
			throw Context.throwAsScriptRuntimeEx( e );
		}
		// NO marks a value that could not be converted; the caller gets null.
		return pRet == BaseClass.NO ? null : pRet;
	}
}
