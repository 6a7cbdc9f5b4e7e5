/*
 * Holds one script value with a type code and normalizes it on entry. Every Number becomes a
 * Double (Integer 3 becomes 3.0), a Character becomes a String, and anything else, null included,
 * is typed OBJECT.
 */
package valnotia.memory;

/** A value of one of the types VOID, BOOLEAN, NUMBER, STRING or OBJECT. */
public class AtomUnion implements UnionAccess
{
	public static final int VOID	= 0;
	public static final int BOOLEAN	= 1;
	public static final int NUMBER	= 2;
	public static final int STRING	= 3;
	public static final int OBJECT	= 9;

	private int		iType;
	private Object	pValue;

	/**
	 * Leaves the type at 0, which is VOID, with a null value.
	 */
	public AtomUnion()
	{
	}

	public AtomUnion( Object pObj )
	{
		setObject( pObj );
	}

	public int getType()
	{
		return iType;
	}

	public Object getObject()
	{
		return pValue;
	}

	public void setObject( Object pObj )
	{
		pValue = pObj;
		if( pObj instanceof Boolean )
			iType = BOOLEAN;
		else if( pObj instanceof Number )
		{
			iType = NUMBER;
			pValue = Double.valueOf( ((Number)pObj).doubleValue() );
		}
		else if( pObj instanceof String || pObj instanceof Character )
		{
			iType = STRING;
			pValue = pObj.toString();
		}
		else
			iType = OBJECT;
	}

	public void setVoid()
	{
		iType = VOID;
		pValue = null;
	}
}
