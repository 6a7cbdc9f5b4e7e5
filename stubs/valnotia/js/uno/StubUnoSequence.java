// Stand-in for the office bridge's natives: a UnoSequence built from a Java array. The element
// type is the array's component type, for Object[] that of its first element.
package valnotia.js.uno;

import valnotia.js.ip.RootTaskManager;

public class StubUnoSequence extends UnoSequence
{
	/** the values of the sequence being built, read by the constructor of UnoSequence */
	private static final ThreadLocal<Object[]> aBuilding = new ThreadLocal<>();

	private StubUnoSequence( RootTaskManager pRTM )
	{
		super( 0, pRTM );
	}

	public static StubUnoSequence create( RootTaskManager pRTM, Object[] aValues )
	{
		aBuilding.set( aValues );
		return new StubUnoSequence( pRTM );
	}

	public Object[] getSequenceValues( RootTaskManager pRTM )
	{
		Object[] aValues = aBuilding.get().clone();
		for( int i = 0; i < aValues.length; i++ )
			aValues[i] = StubUnoObject.wrap( pRTM, aValues[i] );
		return aValues;
	}

	public int getSequenceType()
	{
		Object[] aValues = aBuilding.get();
		Class aType = aValues.getClass().getComponentType();
		return StubUnoObject.typeOf( aType == Object.class && aValues.length > 0 && aValues[0] != null ? aValues[0].getClass() : aType );
	}

	public void onFinalize()
	{
	}
}
