package valnotia.js.ip;

import java.util.HashSet;
import java.util.Set;

import valnotia.memory.Vector;

/** The statements of one function, in source order, and the lines that hold a breakpoint. */
public class CodeBlock
{
	private Vector	aStmts = new Vector();
	/**
	 * Synchronized, since breakpoints may be set while a script thread checks them.
	 */
	private Set		aBreakLines = java.util.Collections.synchronizedSet( new HashSet() );

	void addStmt( DbgInfo pInfo )
	{
		aStmts.addElement( pInfo );
	}

	public Vector getStmtStartArray()
	{
		return aStmts;
	}

	public void setBreakPoint( int nLine )
	{
		aBreakLines.add( Integer.valueOf( nLine ) );
	}

	public void clearBreakPoint( int nLine )
	{
		aBreakLines.remove( Integer.valueOf( nLine ) );
	}

	public void clearAllBreakPoints()
	{
		aBreakLines.clear();
	}

	boolean isBreakPoint( int nLine )
	{
		return aBreakLines.contains( Integer.valueOf( nLine ) );
	}

	/** the first statement on the line, or null */
	DbgInfo getStmt( int nLine )
	{
		// iStartPos holds a line here; the first match in source order wins.
		for( int i = 0; i < aStmts.size(); i++ )
			if( ((DbgInfo)aStmts.elementAt( i )).iStartPos == nLine )
				return (DbgInfo)aStmts.elementAt( i );
		return null;
	}
}
