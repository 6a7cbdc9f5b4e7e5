/*
 * Exposes a component object to scripts under the class name "UnoObject". Each name is looked up
 * in the lists that the IntroAccess reports, and the matching index goes to the UnoObject's
 * by-index getter, setter or call. Values are converted with BaseObj.toJava going in and
 * BaseObj.toScript coming out. A property read is first checked against its declared type by
 * objectToUnionAccess.
 */
package valnotia.js.uno;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

import valnotia.js.base.JSException;
import valnotia.js.ip.BaseClass;
import valnotia.js.ip.BaseObj;
import valnotia.js.ip.RootTaskManager;
import valnotia.memory.AtomUnion;
import valnotia.memory.UnionAccess;

/** The class of a UnoObject: the properties and methods that its IntroAccess reports,
  * reached by index through the object's natives. */
public class UnoWrapperClass extends BaseClass
{
	private RootTaskManager	pRTM;
	private IntroAccess		pIntro;

	public UnoWrapperClass( RootTaskManager pRTM, IntroAccess pIntro )
	{
		super( null );
		this.pRTM = pRTM;
		this.pIntro = pIntro;
	}

	/**
	 * Linear search that returns the first position of sName, or -1. With names {"Title", "Text"},
	 * "Text" gives 1.
	 */
	private static int indexOf( String[] aNames, String sName )
	{
		for( int i = 0; i < aNames.length; i++ )
			if( aNames[i].equals( sName ) )
				return i;
		return -1;
	}

	public String getClassName()
	{
		return "UnoObject";
	}

	public boolean has( BaseObj pObj, String sName )
	{
		return indexOf( pIntro.getPropertyNames(), sName ) >= 0 || indexOf( pIntro.getMethodNames(), sName ) >= 0;
	}

	public Object get( BaseObj pObj, String sName )
	{
		int nIdx = indexOf( pIntro.getPropertyNames(), sName );
		// Property names are searched before method names, so a name that is both reads as the
		// property.
		if( nIdx < 0 )
			return indexOf( pIntro.getMethodNames(), sName ) >= 0 ? newMethod( pObj, sName ) : Scriptable.NOT_FOUND;
		AtomUnion aValue = new AtomUnion();
		try
		{
			objectToUnionAccess( ((UnoObject)pObj).getPropertyValueByIndex( pRTM, nIdx ), aValue,
				pIntro.getPropertyTypes()[ nIdx ] );
		}
		catch( JSException e )
		{
			// A type mismatch from objectToUnionAccess becomes a script runtime error whose text
			// starts with the property name.
			throw Context.reportRuntimeError( sName + ": " + e.getMsg2() );
		}
		return BaseObj.toScript( aValue, pRTM );
	}

	public boolean put( BaseObj pObj, String sName, Object pValue )
	{
		int nIdx = indexOf( pIntro.getPropertyNames(), sName );
		if( nIdx >= 0 )
			((UnoObject)pObj).setPropertyValueByIndex( pRTM, nIdx, BaseObj.toJava( pValue ) );
		// A method name writes nothing but still returns true, so the result is true for any known
		// name.
		return has( pObj, sName );
	}

	public Object invoke( BaseObj pObj, String sName, Object[] aArgs )
	{
		Object[] aParams = new Object[ aArgs.length ];
		for( int i = 0; i < aArgs.length; i++ )
			aParams[i] = BaseObj.toJava( aArgs[i] );
		return BaseObj.toScript( ((UnoObject)pObj).callMethodByIndex( pRTM,
			indexOf( pIntro.getMethodNames(), sName ), aParams ), pRTM );
	}

	public Scriptable construct( RootTaskManager pMgr, Object[] aArgs )
	{
		throw Context.reportRuntimeError( "a component object is not made by new" );
	}

	/** sets aValue to pValue, which must take the AtomUnion type iType */
	public static void objectToUnionAccess( Object pValue, UnionAccess aValue, int iType )
		throws JSException
	{
		// setObject fixes the type from the value first. An expected VOID then clears it, OBJECT
		// accepts any type, and any other type must match: 1.0 against STRING fails because it is
		// NUMBER.
		aValue.setObject( pValue );
		if( iType == AtomUnion.VOID )
			aValue.setVoid();
		else if( iType != AtomUnion.OBJECT && aValue.getType() != iType )
			throw new JSException( 4, "TypeError", "cannot convert " + pValue + " to type " + iType,
				null, null, 0, 0 );
	}
}
