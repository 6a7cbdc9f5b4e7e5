package valnotia.js.ide;

import valnotia.js.ip.BaseObj;
import valnotia.js.ip.Debugger;
import valnotia.js.ip.Ip;
import valnotia.js.ip.NativeDbgListener;
import valnotia.js.ip.RootTaskManager;

/** Reports each break of its manager's root on standard error, then continues it. */
public class Ide implements NativeDbgListener
{
	private RootTaskManager pMgr;

	/** true when a Debugger is installed */
	public static boolean isIdeNeeded()
	{
		return Ip.getDebugger() != null;
	}

	/** bShow, bStop: how a windowed IDE would open; this one only reports */
	public Ide( RootTaskManager pMgr, boolean bShow, boolean bStop )
	{
		this.pMgr = pMgr;
		// Needs an installed Debugger, that is isIdeNeeded() true.
		Ip.getDebugger().addNativeDbgListener( this );
	}

	public void breaking( BaseObj pRoot, String sModName, int nStartLine, int nStartColumn,
		int nEndLine, int nEndColumn, String sMsg, int nErrCode,
		String sLocalVars, String sStack, String sModSource )
	{
		// The Debugger tells every listener of every root; only breaks of this manager's root are
		// reported.
		if( pRoot != pMgr.getRootObj() )
			return;
		System.err.println( "break in " + sModName + " at " + nStartLine + ":" + nStartColumn + " "
			+ sMsg + "\n locals: " + sLocalVars + "\n stack: " + sStack );
		// Resumes at once, so a script never stays halted for this IDE.
		Ip.getDebugger().doRunContinue( pRoot );
	}

	public void running( BaseObj pRoot )
	{
	}

	public void ready()
	{
	}
}
