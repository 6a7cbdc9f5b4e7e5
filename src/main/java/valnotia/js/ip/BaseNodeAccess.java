package valnotia.js.ip;

/** Where a statement stands in its module's source. */
public class BaseNodeAccess
{
	/**
	 * Start and end offsets of the statement in its module's source.
	 */
	private int iStart;
	private int iEnd;

	BaseNodeAccess( int iStart, int iEnd )
	{
		this.iStart = iStart;
		this.iEnd = iEnd;
	}

	public int getSrcStartPos()
	{
		return iStart;
	}

	public int getSrcEndPos()
	{
		return iEnd;
	}
}
