/*
 * Copies a native sequence into an array-class script object. At construction every element
 * becomes an indexed property, converted with the sequence's element type. Null elements and
 * elements that fail conversion become void, so the length always matches.
 */
package valnotia.js.uno;

import valnotia.js.base.JSException;
import valnotia.js.ip.BaseObj;
import valnotia.js.ip.RTLFunction;
import valnotia.js.ip.RootTaskManager;
import valnotia.js.ne.ArrayClass;
import valnotia.memory.AtomUnion;

public class UnoSequence extends BaseObj
{
	private long		pCppJavaOwner;

	public UnoSequence( long pCppJavaOwner, RootTaskManager pRTM )
	{
		super( pRTM );
		this.pCppJavaOwner = pCppJavaOwner;
		
		bQueryProperty = true;

		ArrayClass pC = new ArrayClass( pRTM );
		RTLFunction pF = new RTLFunction( pRTM,
						288,
						pC );
		pF.prepareAsCtor(pC);

		setClass( pC );
		setCtor( pF );

		// The values are read once here, so later changes on the native side are not seen.
		Object aData[] = getSequenceValues( pRTM );
		int nLen = aData.length;

		int nPropType = getSequenceType();
		AtomUnion aTmp = new AtomUnion();
		
		for( int i = 0; i < nLen; ++i )
		{
			Object pObject = aData[ i ];
			if( pObject == null )
			{
				aTmp.setVoid();
			}
			else
			{
				try
				{
					UnoWrapperClass.objectToUnionAccess( pObject, aTmp, nPropType );
				}
				catch( JSException e )
				{
					aTmp.setVoid();
				}
			}
			newProperty( i, aTmp );
		}
	}


	protected void finalize()
	{
		if( pCppJavaOwner != 0 )
			onFinalize();
		pCppJavaOwner = 0;
	}
    
    public native void onFinalize();
    
	public native Object[] getSequenceValues( RootTaskManager pRTM );
	public native int getSequenceType();
}
