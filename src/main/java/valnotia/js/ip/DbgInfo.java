package valnotia.js.ip;

/** A statement: its 1-based line and its BaseNodeAccess. */
public class DbgInfo
{
	public Object	pStmtInfo;
	/**
	 * Compared with the line Rhino reports to the debugger.
	 */
	public int		iStartPos;

	DbgInfo( int iStartPos, BaseNodeAccess pStmtInfo )
	{
		this.iStartPos = iStartPos;
		this.pStmtInfo = pStmtInfo;
	}
}
