// Stand-in for the office bridge's natives (which cannot be had here): a UnoObject over a plain
// Java object. Its getX()/setX() are the properties X, its other public methods the methods,
// getByName(String) its named children and getByIndex(int) its elements; arrays are sequences.
package valnotia.js.uno;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import valnotia.js.ip.RootTaskManager;
import valnotia.memory.AtomUnion;

public class StubUnoObject extends UnoObject
{
	private Object	pObj;
	private Intro	pIntro;

	public StubUnoObject( RootTaskManager pRTM, Object pObj )
	{
		this( pRTM, pObj, new Intro( pObj.getClass() ) );
	}

	private StubUnoObject( RootTaskManager pRTM, Object pObj, Intro pIntro )
	{
		super( 0, false, pRTM, pIntro );
		this.pObj = pObj;
		this.pIntro = pIntro;
	}

	/** the AtomUnion type of values of the class */
	static int typeOf( Class aClass )
	{
		if( aClass == String.class )
			return AtomUnion.STRING;
		if( aClass == Boolean.class || aClass == Boolean.TYPE )
			return AtomUnion.BOOLEAN;
		return Number.class.isAssignableFrom( aClass ) || aClass.isPrimitive() ? AtomUnion.NUMBER : AtomUnion.OBJECT;
	}

	/** what the bridge hands to scripts for a Java value */
	static Object wrap( RootTaskManager pRTM, Object pValue )
	{
		if( pValue != null && pValue.getClass().isArray() )
			return StubUnoSequence.create( pRTM, (Object[])pValue );
		if( pValue == null || typeOf( pValue.getClass() ) != AtomUnion.OBJECT )
			return pValue;
		return new StubUnoObject( pRTM, pValue );
	}

	private Object call( Method aMethod, Object[] aParams )
	{
		Class[] aTypes = aMethod.getParameterTypes();
		for( int i = 0; i < aParams.length; i++ )
			if( aTypes[i] == Integer.TYPE && aParams[i] instanceof Number )
				aParams[i] = Integer.valueOf( ((Number)aParams[i]).intValue() );
		try
		{
			return wrap( getRootMgr(), aMethod.invoke( pObj, aParams ) );
		}
		catch( ReflectiveOperationException e )
		{
			throw new RuntimeException( e.getCause() != null ? e.getCause() : e );
		}
	}

	protected Object GetObject( RootTaskManager pRTM, String pName )
	{
		return pIntro.aByName == null ? null : call( pIntro.aByName, new Object[] { pName } );
	}

	protected Object GetObject_Index( RootTaskManager pRTM, int nIdx )
	{
		return pIntro.aByIndex == null ? null : call( pIntro.aByIndex, new Object[] { Integer.valueOf( nIdx ) } );
	}

	public Object getPropertyValueByIndex( RootTaskManager pRTM, int nPropIdx )
	{
		return call( pIntro.aGetters.get( nPropIdx ), new Object[0] );
	}

	public void setPropertyValueByIndex( RootTaskManager pRTM, int nPropIdx, Object pVal )
	{
		Method aGetter = pIntro.aGetters.get( nPropIdx );
		try
		{
			call( pObj.getClass().getMethod( "s" + aGetter.getName().substring( 1 ), aGetter.getReturnType() ),
				new Object[] { pVal } );
		}
		catch( NoSuchMethodException e )
		{
		}
	}

	public Object callMethodByIndex( RootTaskManager pRTM, int nPropIdx, Object[] pParams )
	{
		return call( pIntro.aMethods.get( nPropIdx ), pParams );
	}

	public void onFinalize()
	{
	}

	/** what the bridge reports of a Java class */
	static class Intro implements IntroAccess
	{
		List<Method>	aGetters = new ArrayList<>();
		List<Method>	aMethods = new ArrayList<>();
		Method			aByName;
		Method			aByIndex;

		Intro( Class aClass )
		{
			for( Method m : aClass.getMethods() )
			{
				String sName = m.getName();
				if( m.getDeclaringClass() == Object.class || sName.startsWith( "set" ) )
					continue;
				if( sName.equals( "getByName" ) )
					aByName = m;
				else if( sName.equals( "getByIndex" ) )
					aByIndex = m;
				else if( sName.startsWith( "get" ) && m.getParameterCount() == 0 )
					aGetters.add( m );
				else
					aMethods.add( m );
			}
		}

		public String[] getPropertyNames()
		{
			return aGetters.stream().map( m -> m.getName().substring( 3 ) ).toArray( String[]::new );
		}

		public int[] getPropertyTypes()
		{
			return aGetters.stream().mapToInt( m -> m.getReturnType().isArray() ? AtomUnion.OBJECT : typeOf( m.getReturnType() ) ).toArray();
		}

		public String[] getMethodNames()
		{
			return aMethods.stream().map( Method::getName ).toArray( String[]::new );
		}

		public boolean isNameAccess()	{ return aByName != null; }
		public boolean isIndexAccess()	{ return aByIndex != null; }
	}
}
