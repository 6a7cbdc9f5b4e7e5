package valnotia.js.ip;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;

import valnotia.js.base.Identifier;

/** Runs the script code of one task on a Rhino Context, which it stops once mode 512 is set. */
public class Ip
{
	/**
	 * Identifier of the document object.
	 */
	public static final Identifier aDocumentId = new Identifier( "document" );

	/**
	 * Static, so the one installed Debugger is attached to every Context that enter() sets up with
	 * a manager.
	 */
	private static Debugger pDebugger;

	private static final ContextFactory aFactory = new ContextFactory()
	{
		protected Context makeContext()
		{
			Context cx = super.makeContext();
			// Scripts run interpreted; Rhino's debugger hooks work only in that mode.
			cx.setOptimizationLevel( -1 );
			cx.setLanguageVersion( Context.VERSION_ES6 );
			cx.setGeneratingDebug( true );
			// observeInstructionCount runs about every 5000 instructions, so a stop takes effect
			// within roughly that many.
			cx.setInstructionObserverThreshold( 5000 );
			return cx;
		}

		protected void observeInstructionCount( Context cx, int nCount )
		{
			// A Context entered without an Ip, as for callbacks or setup, is never stopped here.
			Ip pIp = (Ip)cx.getThreadLocal( Ip.class );
			if( pIp != null )
				pIp.checkStop();
			if( cx.getDebugger() instanceof Debugger )
				((Debugger)cx.getDebugger()).observeStop();
		}
	};

	/** thrown to stop a script; no script catch or finally sees it */
	public static class Stop extends Error
	{
		Stop()
		{
			super( "script stopped" );
		}
	}

	/**
	 * Volatile, so a mode set on another thread is seen by the running script's checks.
	 */
	private volatile int iDbgMode;

	public static Debugger getDebugger()
	{
		return pDebugger;
	}

	public static void setDebugger( Debugger pNewDebugger )
	{
		pDebugger = pNewDebugger;
	}

	public void setDbgMode( int iMode )
	{
		iDbgMode = iMode;
	}

	void checkStop()
	{
		if( ( iDbgMode & 512 ) != 0 )
			throw new Stop();
	}

	/** Enters a Context on this thread, to be left with Context.exit(). pIp, when given,
	  * runs the code; the installed Debugger is attached with pMgr as its data. */
	public static Context enter( RootTaskManager pMgr, Ip pIp )
	{
		Context cx = aFactory.enterContext();
		if( pIp != null )
			cx.putThreadLocal( Ip.class, pIp );
		// Attached only once per Context; a nested enter keeps the Debugger already there.
		if( pDebugger != null && cx.getDebugger() == null && pMgr != null )
			cx.setDebugger( pDebugger, pMgr );
		return cx;
	}
}
