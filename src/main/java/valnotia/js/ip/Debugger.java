/*
 * Serves as Rhino's debugger: getFrame gives each call a Frame that pushes itself on a
 * thread-local stack and passes each line change to lineChange, which halts for a pending stop, a
 * step mode or a breakpoint. halt copies the stack into the root's State, points pHalted at it,
 * tells the listeners and blocks the script's thread until a continue, doFinishNow or
 * dbgTaskDoneCallback clears bHalted; a finish throws Ip.Stop. The query methods read the frames
 * of the last halted State and evaluate in a Context with the debugger detached.
 */
package valnotia.js.ip;

import java.util.Hashtable;

import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.debug.DebugFrame;
import org.mozilla.javascript.debug.DebuggableScript;

import valnotia.memory.Vector;

/** Halts scripts at breakpoints, steps and stops, tells its NativeDbgListeners and, while
  * a script is halted, reads and sets its variables. Frame 0 is the innermost. */
public class Debugger implements org.mozilla.javascript.debug.Debugger
{
	/**
	 * Kept in State.iMode; halt resets it to RUN and each continue picks the next one.
	 */
	private static final int RUN		= 0;
	private static final int STEP_IN	= 1;
	private static final int STEP_OVER	= 2;
	private static final int STEP_OUT	= 3;

	/** the frames of each thread, innermost last */
	private static final ThreadLocal aStacks = ThreadLocal.withInitial( Vector::new );

	private Vector		aListeners = new Vector();
	/**
	 * Root BaseObj to its State, made on first use and removed when a task of the root ends.
	 */
	private Hashtable	aStates = new Hashtable();
	/**
	 * Set by doStop from any thread and cleared by the next halt, so one stop halts one script.
	 */
	private volatile boolean bStop;

	/** the last halted run, which the queries read */
	private volatile State pHalted;

	/** a root's run */
	private static class State
	{
		int		iMode;
		/**
		 * Stack depth at the halt: after a halt at depth 3, step over halts at depth 3 or less and
		 * step out only at depth 2 or less.
		 */
		int		nDepth;
		boolean	bHalted;
		/**
		 * Makes the woken thread throw Ip.Stop; consumed once it wakes.
		 */
		boolean	bFinish;
		Vector	aFrames;
	}

	private class Frame implements DebugFrame
	{
		/**
		 * Null when the code has no SourceFunction; such a frame never halts.
		 */
		SourceFunction	pSF;
		RootTaskManager	pMgr;
		Scriptable		pScope;
		int				nLine;

		public void onEnter( Context cx, Scriptable pActivation, Scriptable pThis, Object[] aArgs )
		{
			// The activation scope, in which evaluations and variable listings run.
			pScope = pActivation;
			((Vector)aStacks.get()).addElement( this );
		}

		public void onLineChange( Context cx, int nLine )
		{
			// Stored before lineChange so getStmt and getPosition see the new line.
			this.nLine = nLine;
			lineChange( this );
		}

		public void onExceptionThrown( Context cx, Throwable e )
		{
		}

		public void onExit( Context cx, boolean bByThrow, Object pResult )
		{
			((Vector)aStacks.get()).removeElement( this );
		}

		public void onDebuggerStatement( Context cx )
		{
			halt( this, "debugger statement" );
		}
	}

	public void handleCompilationDone( Context cx, DebuggableScript aCode, String sSource )
	{
	}

	public DebugFrame getFrame( Context cx, DebuggableScript aCode )
	{
		Frame pFrame = new Frame();
		pFrame.pSF = Module.getSourceFunction( aCode );
		// The Context's debugger data must be a RootTaskManager or null, or this cast throws.
		pFrame.pMgr = (RootTaskManager)cx.getDebuggerContextData();
		return pFrame;
	}

	public void addNativeDbgListener( NativeDbgListener pListener )
	{
		aListeners.addElement( pListener );
	}

	public void removeNativeDbgListener( NativeDbgListener pListener )
	{
		aListeners.removeElement( pListener );
	}

	private State getState( BaseObj pRoot )
	{
		synchronized( aStates )
		{
			State pState = (State)aStates.get( pRoot );
			if( pState == null )
				aStates.put( pRoot, pState = new State() );
			return pState;
		}
	}

	private void lineChange( Frame pFrame )
	{
		// Only lines where the CodeBlock has a statement can halt, for steps as well as
		// breakpoints.
		if( pFrame.pSF == null || pFrame.pMgr == null || pFrame.pMgr.getRootObj() == null
			|| pFrame.pSF.pCodeBlock.getStmt( pFrame.nLine ) == null )
			return;
		State pState = getState( pFrame.pMgr.getRootObj() );
		int nDepth = ((Vector)aStacks.get()).size();
		// A pending stop comes first, then the step mode, then a breakpoint.
		if( bStop )
			halt( pFrame, "stopped" );
		else if( pState.iMode == STEP_IN || pState.iMode == STEP_OVER && nDepth <= pState.nDepth
			|| pState.iMode == STEP_OUT && nDepth < pState.nDepth )
			halt( pFrame, "step" );
		else if( pFrame.pSF.pCodeBlock.isBreakPoint( pFrame.nLine ) )
			halt( pFrame, "breakpoint" );
	}

	/** a pending stop halts the thread's innermost frame, also where no line changes */
	void observeStop()
	{
		Vector aStack = (Vector)aStacks.get();
		if( bStop && !aStack.isEmpty() )
			halt( (Frame)aStack.lastElement(), "stopped" );
	}

	/** tells the listeners and waits until the run is continued */
	private void halt( Frame pFrame, String sMsg )
	{
		// Without listeners nothing halts, and a pending stop stays set for a later line.
		if( aListeners.isEmpty() || pFrame.pSF == null || pFrame.pMgr == null )
			return;
		bStop = false;
		BaseObj pRoot = pFrame.pMgr.getRootObj();
		State pState = getState( pRoot );
		Vector aStack = (Vector)aStacks.get();
		Vector aFrames = new Vector();
		// Reversed copy of this thread's stack, which keeps the frames readable while the thread
		// waits.
		for( int i = aStack.size() - 1; i >= 0; i-- )
			aFrames.addElement( aStack.elementAt( i ) );
		synchronized( pState )
		{
			// The mode is RUN unless the continue sets another; pHalted is set here so the local
			// and stack strings below read this halt.
			pState.iMode = RUN;
			pState.nDepth = aStack.size();
			pState.aFrames = aFrames;
			pState.bHalted = true;
			pHalted = pState;
		}
		Module pMod = pFrame.pSF.getModule();
		int[] aPos = getPosition( pFrame );
		String sLocals = String.join( ", ", cppGetLocalVariables( (short)0 ) );
		String sStack = String.join( ", ", cppGetStackTrace() );
		// Listeners get a copy, and a listener may resume from inside breaking: Ide's
		// doRunContinue clears bHalted before the wait loop, which then falls through at once.
		Object[] aAll = aListeners.toArray();
		for( int i = 0; i < aAll.length; i++ )
			((NativeDbgListener)aAll[i]).breaking( pRoot, pMod.getName(), aPos[0], aPos[1], aPos[2], aPos[3],
				sMsg, 0, sLocals, sStack, pMod.getSource() );
		boolean bFinish;
		synchronized( pState )
		{
			// Loops against spurious wakeups; interrupts are ignored and the wait goes on.
			while( pState.bHalted )
			{
				try
				{
					pState.wait();
				}
				catch( InterruptedException e )
				{
				}
			}
			bFinish = pState.bFinish;
			pState.bFinish = false;
		}
		if( bFinish )
			throw new Ip.Stop();
		aAll = aListeners.toArray();
		for( int i = 0; i < aAll.length; i++ )
			((NativeDbgListener)aAll[i]).running( pRoot );
	}

	private void resume( State pState, int iMode, boolean bFinish )
	{
		synchronized( pState )
		{
			// A finish for a root that is not halted is dropped so it cannot end a later run; a
			// plain continue always sets the mode, which then steers the next line.
			if( bFinish && !pState.bHalted )
				return;
			pState.iMode = iMode;
			pState.bFinish = bFinish;
			pState.bHalted = false;
			pState.notifyAll();
		}
	}

	public void doRunContinue( BaseObj pRoot )			{ resume( getState( pRoot ), RUN, false ); }
	public void doStepContinue( BaseObj pRoot )			{ resume( getState( pRoot ), STEP_IN, false ); }
	public void doStepOverContinue( BaseObj pRoot )		{ resume( getState( pRoot ), STEP_OVER, false ); }
	public void doStepOutContinue( BaseObj pRoot )		{ resume( getState( pRoot ), STEP_OUT, false ); }

	/** a halted script resumes and ends at once */
	public void doFinishNow( BaseObj pRoot )			{ resume( getState( pRoot ), RUN, true ); }

	/** halts at the next line of any script */
	public void doStop()
	{
		bStop = true;
	}

	/** a task of the root has ended: a script of it still halted ends too */
	public void dbgTaskDoneCallback( BaseObj pRoot, int iType, Object pRet, int nCallbackID, Throwable pError )
	{
		// Removing the State makes the root's next run start fresh in RUN mode.
		State pState = pRoot == null ? null : (State)aStates.remove( pRoot );
		if( pState != null )
			resume( pState, RUN, true );
		// pHalted is cleared when it was the ended root's State, so queries no longer read its
		// frames.
		if( pState == pHalted )
			pHalted = null;
	}

	private Frame getFrame( int nFrame )
	{
		State pState = pHalted;
		// Null when nothing is halted or the frame number is out of range.
		return pState == null || nFrame < 0 || nFrame >= pState.aFrames.size() ? null
			: (Frame)pState.aFrames.elementAt( nFrame );
	}

	/** start line, start column, end line and end column of the frame's statement */
	private int[] getPosition( Frame pFrame )
	{
		DbgInfo pInfo = pFrame.pSF.pCodeBlock.getStmt( pFrame.nLine );
		int[] aStarts = pFrame.pSF.getModule().getLineStartArray();
		// Without a statement on the line only the line is given, with columns 0.
		int[] aPos = { pFrame.nLine, 0, pFrame.nLine, 0 };
		for( int k = 0; pInfo != null && k < 2; k++ )
		{
			int iOffset = k == 0 ? ((BaseNodeAccess)pInfo.pStmtInfo).getSrcStartPos()
				: ((BaseNodeAccess)pInfo.pStmtInfo).getSrcEndPos();
			int nLine = 1;
			// Finds the line holding the offset: with starts {0, 10, 25, 40}, offset 12 stops at
			// nLine 2 and gives column 12 - 10 = 2; nLine never passes the array's last index.
			while( nLine < aStarts.length - 1 && aStarts[ nLine ] <= iOffset )
				nLine++;
			aPos[ 2 * k ] = nLine;
			aPos[ 2 * k + 1 ] = iOffset - aStarts[ nLine - 1 ];
		}
		return aPos;
	}

	/** runs pFunc in a Context of this thread in which no debugger runs */
	private Object inContext( java.util.function.Function pFunc )
	{
		Context cx = Ip.enter( null, null );
		org.mozilla.javascript.debug.Debugger pOld = cx.getDebugger();
		Object pOldData = cx.getDebuggerContextData();
		// Detached so the evaluation neither halts nor gets frames of its own; the old debugger
		// and data are restored in finally.
		cx.setDebugger( null, null );
		try
		{
			return pFunc.apply( cx );
		}
		catch( RhinoException e )
		{
			// A script error during evaluation comes back as its detail text instead of a value.
			return e.details();
		}
		finally
		{
			cx.setDebugger( pOld, pOldData );
			Context.exit();
		}
	}

	private static Object eval( Object cx, Frame pFrame, String sExpr )
	{
		// Runs in the frame's activation scope, so the frame's local variables are visible and
		// assignable.
		return ((Context)cx).evaluateString( pFrame.pScope, sExpr, "eval", 1, null );
	}

	private static String show( Object pValue )
	{
		// Functions show as function, other objects as [object ClassName], the rest by script
		// string conversion.
		if( pValue instanceof Callable )
			return "function";
		if( pValue instanceof Scriptable )
			return "[object " + ((Scriptable)pValue).getClassName() + "]";
		return Context.toString( pValue );
	}

	private static Object getProperty( Scriptable pObj, Object aId )
	{
		// Ids from getIds are Strings or Integers.
		return aId instanceof String ? ScriptableObject.getProperty( pObj, (String)aId )
			: ScriptableObject.getProperty( pObj, ((Integer)aId).intValue() );
	}

	public String cppDbgEval( String sExpr, short nFrame )
	{
		Frame pFrame = getFrame( nFrame );
		return pFrame == null ? null : (String)inContext( cx -> show( eval( cx, pFrame, sExpr ) ) );
	}

	/** module, function and line of each frame */
	public String[] cppGetStackTrace()
	{
		State pState = pHalted;
		String[] aTrace = new String[ pState == null ? 0 : pState.aFrames.size() ];
		for( int i = 0; i < aTrace.length; i++ )
		{
			Frame pFrame = (Frame)pState.aFrames.elementAt( i );
			String sFunc = pFrame.pSF == null ? "?" : pFrame.pSF.getName();
			// Module, function and line, such as m.f:12, or m:12 for a function with an empty
			// name.
			aTrace[i] = ( pFrame.pSF == null ? "?" : pFrame.pSF.getModule().getName() )
				+ ( sFunc.length() > 0 ? "." + sFunc : "" ) + ":" + pFrame.nLine;
		}
		return aTrace;
	}

	public String getContextModuleName( RootTaskManager pMgr, short nFrame )
	{
		Frame pFrame = getFrame( nFrame );
		return pFrame == null ? null : pFrame.pSF.getModule().getName();
	}

	private int getContextPos( short nFrame, int nWhich )
	{
		Frame pFrame = getFrame( nFrame );
		// -1 when there is no such frame.
		return pFrame == null ? -1 : getPosition( pFrame )[ nWhich ];
	}

	public int getContextStartLine( RootTaskManager pMgr, short nFrame )	{ return getContextPos( nFrame, 0 ); }
	public int getContextStartColumn( RootTaskManager pMgr, short nFrame )	{ return getContextPos( nFrame, 1 ); }
	public int getContextEndLine( RootTaskManager pMgr, short nFrame )		{ return getContextPos( nFrame, 2 ); }
	public int getContextEndColumn( RootTaskManager pMgr, short nFrame )	{ return getContextPos( nFrame, 3 ); }

	/** "name=value" for each variable of the frame's scope */
	public String[] cppGetLocalVariables( short nFrame )
	{
		Frame pFrame = getFrame( nFrame );
		if( pFrame == null )
			return new String[0];
		return (String[])inContext( cx -> {
			Vector aVars = new Vector();
			Object[] aIds = pFrame.pScope.getIds();
			for( int i = 0; i < aIds.length; i++ )
				if( !"arguments".equals( aIds[i] ) )
					aVars.addElement( aIds[i] + "=" + show( getProperty( pFrame.pScope, aIds[i] ) ) );
			return aVars.toArray( new String[0] );
		} );
	}

	/** the value, and for an object each of its properties on a line of its own */
	public String cppDumpVariable( String sName, short nFrame )
	{
		Frame pFrame = getFrame( nFrame );
		return pFrame == null ? null : (String)inContext( cx -> {
			Object pValue = eval( cx, pFrame, sName );
			StringBuilder aDump = new StringBuilder( sName + " = " + show( pValue ) );
			if( pValue instanceof Scriptable )
			{
				Object[] aIds = ((Scriptable)pValue).getIds();
				for( int i = 0; i < aIds.length; i++ )
					aDump.append( "\n  " + aIds[i] + " = " + show( getProperty( (Scriptable)pValue, aIds[i] ) ) );
			}
			return aDump.toString();
		} );
	}

	public void cppSetVariable( String sName, String sValueExpr, short nFrame )
	{
		Frame pFrame = getFrame( nFrame );
		// The assignment is built as text, so x and a+1 give x = (a+1), the parentheses keeping
		// the whole expression on the right; the result is discarded.
		if( pFrame != null )
			inContext( cx -> eval( cx, pFrame, sName + " = (" + sValueExpr + ")" ) );
	}

	/** the name is reached from the frame's scope */
	public boolean cppIsVariable( String sName, short nFrame )
	{
		Frame pFrame = getFrame( nFrame );
		// Walks the scope chain outward from the frame's activation scope, ending at the scope
		// with no parent.
		for( Scriptable pScope = pFrame == null ? null : pFrame.pScope; pScope != null; pScope = pScope.getParentScope() )
			if( ScriptableObject.hasProperty( pScope, sName ) )
				return true;
		return false;
	}
}
