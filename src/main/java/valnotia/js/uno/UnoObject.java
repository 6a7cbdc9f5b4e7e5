/*
 * Exposes a native object to scripts through the handle pCppJavaOwner. The constructor builds a
 * wrapper class from IntroAccess with a matching constructor function. Named lookups go to native
 * GetObject and indexed lookups to GetObject_Index, and finalize releases the native side once.
 */
package valnotia.js.uno;

import valnotia.js.base.Identifier;
import valnotia.js.ip.BaseObj;
import valnotia.js.ip.RTLFunction;
import valnotia.js.ip.RootTaskManager;
import valnotia.memory.AtomUnion;
import valnotia.memory.UnionAccess;

public class UnoObject extends BaseObj
{
	/**
	 * Native handle; zero means it has already been released.
	 */
	private long		pCppJavaOwner;
	private boolean		bIsRootObj;
	

	public UnoObject( long pCppJavaOwner,
					  boolean bQuery,
					  RootTaskManager pRTM,
					  IntroAccess theIntroAccess )
	{
		super( pRTM );

		// Name access enables queries even when bQuery is false, but only bQuery also calls
		// enableQueryProperty.
		bQueryProperty = bQuery || theIntroAccess.isNameAccess();

		bJSbxArrayObject = theIntroAccess.isIndexAccess();

		this.pCppJavaOwner = pCppJavaOwner;
					  
		UnoWrapperClass pC = new UnoWrapperClass( pRTM, theIntroAccess );
		
		RTLFunction pF = new RTLFunction( pRTM, 0, pC );
		
		pF.prepareAsCtor(pC);
		
		setClass( pC );
		setCtor( pF );

		if( bQuery )
			enableQueryProperty();
	}
		
	public final String getPropInHistory(int nProp)
	{
		return getPropWithClassInHistory(nProp);
	}


    protected void finalize()
    {
		// Zeroing the handle afterwards ensures onFinalize runs at most once.
		if( pCppJavaOwner != 0 )
			onFinalize();
		pCppJavaOwner = 0;
    }

	
	protected int queryProperty(Identifier eId)
	{
		Object pObj=GetObject( getRootMgr(), eId.getString() );
		if(pObj!=null)
			return newRTLObjectProperty(eId, new AtomUnion(pObj), 40, AtomUnion.OBJECT);
		else
			return -1;
	}
		

	protected void getCppIndexValue( int nIdx, UnionAccess pVal )
	{
		Object pObj= GetObject_Index( getRootMgr(), nIdx);
		// A null result from native code leaves pVal unchanged.
		if( pObj!=null )
			pVal.setObject( pObj );
	}


	protected native Object GetObject( RootTaskManager pRTM, String pName );
	protected native Object GetObject_Index( RootTaskManager pRTM, int nIdx );
    
    public native void onFinalize();
    
    public native void setPropertyValueByIndex( RootTaskManager pRTM
    								,int nPropIdx ,Object pVal  );
    
    public native Object getPropertyValueByIndex( RootTaskManager pRTM
    								,int nPropIdx  );
    
    public native Object callMethodByIndex( RootTaskManager pRTM
    								,int nPropIdx ,Object[] pParams  );
}
