package valnotia.js.ne;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import valnotia.js.ip.BaseClass;
import valnotia.js.ip.BaseObj;
import valnotia.js.ip.RootTaskManager;

/** The class of array objects: their elements and length. */
public class ArrayClass extends BaseClass
{
	public ArrayClass( RootTaskManager pMgr )
	{
		super( null );
	}

	public String getClassName()
	{
		return "Array";
	}

	/** the root's standard Array.prototype, whose methods work over length and elements */
	public Scriptable getPrototype( BaseObj pObj )
	{
		Scriptable pRoot = pObj.getParentScope();
		// Null while the object has no parent scope.
		return pRoot == null ? null : ScriptableObject.getArrayPrototype( pRoot );
	}

	public boolean has( BaseObj pObj, String sName )
	{
		// Only length is answered by the class; elements are the object's own properties.
		return sName.equals( "length" );
	}

	/** length is one past the highest element */
	public Object get( BaseObj pObj, String sName )
	{
		// Non-integer ids are ignored: ids 0, 4 and "x" give 5, and no integer ids give 0.
		int nLength = 0;
		Object[] aIds = pObj.getIds();
		for( int i = 0; i < aIds.length; i++ )
			if( aIds[i] instanceof Integer )
				nLength = Math.max( nLength, ((Integer)aIds[i]).intValue() + 1 );
		return Double.valueOf( nLength );
	}
}
