/*
 * Hosts a script interpreter for one root object. It compiles named modules into a list that
 * survives rebuilds of the task manager, runs source or named functions as root tasks, and passes
 * debugger events to a single listener. getRootTaskManager builds the manager lazily and feeds it
 * the root, a RunTime and every stored module. run and invoke use pRTM directly, so setRootObj or
 * getRootTaskManager must come first. The bInBreak flag is raised by breaking and lowered by every
 * resume call, and it gates all inspection calls.
 */
package valnotia.js.uno;

import java.util.Enumeration;

import valnotia.js.base.GlobalResManager;
import valnotia.js.base.JSException;
import valnotia.js.base.ParserException;
import valnotia.js.comp.CodeGenerator;
import valnotia.js.ip.BaseNodeAccess;
import valnotia.js.ip.BaseObj;
import valnotia.js.ip.CodeBlock;
import valnotia.js.ip.DbgInfo;
import valnotia.js.ip.Debugger;
import valnotia.js.ip.Ip;
import valnotia.js.ip.Module;
import valnotia.js.ip.NativeDbgListener;
import valnotia.js.ip.RootTask;
import valnotia.js.ip.RootTaskManager;
import valnotia.js.ip.SourceFunction;
import valnotia.js.ip.TaskDoneHandler;
import valnotia.js.ne.RunTime;
import valnotia.memory.Vector;
import valnotia.resource.Task;
import valnotia.resource.TaskThread;

class Engine implements NativeDbgListener, TaskDoneHandler
{

	private BaseObj				pRootObj;
	/**
	 * Null means the next getRootTaskManager call builds a new manager from pRootObj and
	 * pModuleList.
	 */
	private RootTaskManager		pRTM;
	private CodeGenerator		pCG;
	/**
	 * Compiled modules in insertion order; compile keeps at most one per name by replacing the
	 * older one.
	 */
	private Vector				pModuleList;
	private Debugger			pDebugger;
	/**
	 * True only while execution is paused in this engine's root, between breaking and a resume,
	 * cancel or running.
	 */
	private boolean				bInBreak;
	private NativeDbgListener	pDbgListener;
	/**
	 * Suppresses repeated running notifications; it is false after a break or task start, so only
	 * the first running call after that reaches the listener.
	 */
	private boolean				bLastCallRunning=true;
	

	public Engine( BaseObj pObj )
	{
		if( pObj != null )
			setRootObj( pObj );
	}
	
	public final void setRootObj( BaseObj pObj )
	{
		// Dropping the manager forces getRootTaskManager to build a fresh one around the new root.
		pRTM = null;
		pRootObj = pObj;
		if( pObj != null )
		{
			// The new manager gets the root, its runtime and every module from pModuleList.
			getRootTaskManager().setRootObj( pObj );
			new RunTime( pObj, pRTM );
		}
	}
	

	/**
	 * Returns the cached manager, or builds one that reuses pCG with its debug flag on. It inserts
	 * the stored modules only when a root object is set, so modules compiled before setRootObj
	 * wait for that call.
	 */
	public final RootTaskManager getRootTaskManager()
	{
		if( pRTM == null )
		{
			if( pCG == null )
			{
				pCG = new CodeGenerator();
				pCG.setDbgFlag( true );

			}
			pRTM = new RootTaskManager( GlobalResManager.getGlobalResource(), pCG );
			if( pRootObj != null )
			{
				pRTM.setRootObj( pRootObj );
				new RunTime( pRootObj, pRTM );
			}
			if( pModuleList != null && pRootObj != null )
			{
				Enumeration aEnum = pModuleList.elements();
				while( aEnum.hasMoreElements() )
				{
					Module pMod = ( Module )aEnum.nextElement();
					pRTM.insertModule( pMod );
				}
			}
		}
		return pRTM;
	}

	/**
	 * Linear search that returns the first module with an equal name, or null when nothing has
	 * been compiled yet.
	 */
	private final Module impFindModule( String rModName )
	{
		if( pModuleList == null )
			return null;
		Enumeration aEnum = pModuleList.elements();
		while( aEnum.hasMoreElements() )
		{
			Module pMod = ( Module ) aEnum.nextElement();
			if( pMod.getName().equals( rModName ) )
				return pMod;
		}
		return null;
	}

	/**
	 * Returns null on a parse error. If a listener is set, the error is first reported as a break
	 * with one-based line and column positions.
	 */
	private final Module compileImpl(
		String pModName, String pSource )
	{
		if( pCG == null )
		{
			pCG = new CodeGenerator();
			pCG.setDbgFlag( true );
		}
		try
		{
			return pCG.genModule( pSource );
		}
		catch( ParserException e )
		{
			if( pDbgListener != null )
			{
				int ErrCode, StartLine = 0, StartColumn = 0
					, EndLine = 0, EndColumn = 0;
				ErrCode = e.getError();
				int i, iStartPos, iEndPos, iMax;
				boolean bStartFound = false, bEndFound = false;
				iStartPos = e.getStartPos();
				iEndPos = e.getEndPos();
				// map the error's source offsets to line and column
				int LA[] = Module.createLineStartArray( pSource );
				iMax = LA.length;
				// LA holds the start offset of each line. The error is on the line before the
				// first entry greater than the offset, and the column counts from that line's
				// start. For example, with LA={0,10,25} and offset 12, the line is 1 and the
				// column is 2. LA[0] is 0, so no offset reads LA[-1], and the last entry lies one
				// past the end of the source, so an offset on the last line maps too.
				for( i = 0; i < iMax; i++ )
				{
					if( bStartFound == false && LA[ i ] > iStartPos )
					{
						StartLine = i - 1 + 1;
						StartColumn = iStartPos - LA[ i - 1 ];
						bStartFound = true;
					}
					if( bEndFound == false && LA[ i ] > iEndPos )
					{
						EndLine = i - 1 + 1;
						EndColumn = iEndPos - LA[ i - 1 ];
						bEndFound = true;
					}
					if( bStartFound != false && bEndFound != false )
						break;
				}
				String Msg = "Exception by compile(), ";
				Msg = Msg + e.getMessage();
				pDbgListener.breaking( pRootObj,  pModName, StartLine,
					StartColumn, EndLine, EndColumn, Msg, ErrCode, "", "", pSource );
				return null;
			}
			return null;
		}
	}

	/**
	 * Returns false and leaves the module list and manager unchanged when parsing fails.
	 */
	public final boolean compile( String pModName, String pSource )
	{
		Module pMod = compileImpl( pModName, pSource );
		if( pMod == null )
			return false;
		pMod.setName( pModName );

		if( pModuleList == null )
		{
			pModuleList = new Vector( 2 );
			pModuleList.addElement( pMod );
		}
		else
		{
			// Recompiling a name removes the old module, and the new one is appended at the end,
			// so the order of modules can change.
			Module pOldMod = impFindModule( pModName );
			if( pOldMod != null )
				pModuleList.removeElement( pOldMod );
			pModuleList.addElement( pMod );
		}

		// A live manager is cleared, the root's dynamic variables are dropped and a fresh RunTime
		// is attached before every module is inserted again, so the manager holds no state from
		// earlier code. Without a manager, insertion waits for getRootTaskManager.
		if( pRTM != null )
		{
			pRTM.Clr();
			if( pRootObj != null )
			{
				pRootObj.ClrAllDynVars();
				new RunTime( pRootObj, pRTM );
			}
			Enumeration aEnum = pModuleList.elements();
			while( aEnum.hasMoreElements() )
			{
				Module pCur = ( Module ) aEnum.nextElement();
				pRTM.insertModule( pCur );
			}
			return true;
		}
		return true;
	}

	/**
	 * pSource is compiled as a module without a name. This path expects the task manager to exist
	 * already.
	 */
	public final Object run( String pSource, BaseObj pEnv, Object Args )
	{
		Module pMod = compileImpl( null, pSource );
		if( pMod == null )
			return null;
		RootTask pNewTask = null;
		try
		{
			// Args must be null or an Object[], or the cast throws. This synchronous path passes 4
			// where runAsync passes 0.
			pNewTask = pRTM.getRunTask( pMod, pEnv, (Object[])Args, 4, this );
			pRTM.getResource().getTaskManager().insert( pNewTask );
			// Blocks until the task finishes, and then getReturn yields its result.
			TaskThread.scheduleNotReady( pNewTask );
			return pNewTask.getReturn();
		}
		finally
		{
			// Runs on return and on exception, so the task manager is always told the task is
			// ready.
			pRTM.getResource().getTaskManager().ready( pNewTask );
		}
	}

	/**
	 * Compiles and queues the task, then returns at once with no result; a parse failure is
	 * dropped silently after any listener report.
	 */
	public final void runAsync( String pSource, BaseObj pEnv, Object Args )
	{
		Module pMod = compileImpl( null, pSource );
		if( pMod == null )
			return ;
		RootTask pNewTask = pRTM.getRunTask( pMod, pEnv, (Object[])Args, 0, this );
		pRTM.getResource().getTaskManager().insert( pNewTask );
	}

	public final Object invoke( String pName, Object Args )
	{
		RootTask pNewTask = null;
		// Only the part after the last dot is looked up: "Mod.func" becomes "func".
		int nIndex = pName.lastIndexOf( '.' );
		if( nIndex != -1 )
			pName = pName.substring( nIndex+1 );
		// The listener hears running before the task starts, because invoke does not come through
		// breaking.
		if( pDbgListener != null )
			pDbgListener.running( pRootObj );
		try
		{
			pNewTask = pRTM.getInvokeTask( pName, null, (Object[])Args, 4, this );
			pRTM.getResource().getTaskManager().insert( pNewTask );
			TaskThread.scheduleNotReady( pNewTask );
			return pNewTask.getReturn();
		}
		finally
		{
			pRTM.getResource().getTaskManager().ready( pNewTask );
		}
	}


	/**
	 * Terminates the first root task with its dependent tasks, then clears the pause and lets the
	 * debugger finish for this root.
	 */
	public final void cancel()
	{
		if( pRTM != null )
		{
			Task pFirstTask = pRTM.getFirstTask();
			if( pFirstTask != null )
				pRTM.getResource().getTaskManager().terminateTaskAndDepTasks( pFirstTask );
		}
		bInBreak = false;
		if( pDebugger != null )
			pDebugger.doFinishNow( pRootObj );
	}


	/**
	 * Line is one-based. The method sets or clears a breakpoint at the first statement that starts
	 * at or after that line, inside the source function holding the line start. It returns the
	 * one-based line where the breakpoint landed, or -1 when the module, line, function, code
	 * block or statement is missing.
	 */
	public final int setBreakPoint( String pModName, int Line,
		boolean bSet )
	{
		int nRet = -1;
		Module pMod = impFindModule( pModName );
		if( pMod == null )
			return nRet;
		int i, LA[] = pMod.getLineStartArray();
		Line--;
		int nLines = LA.length;
		if( Line >= nLines )
			return nRet;
		int StartPos = LA[ Line ];

		Enumeration aEnum = pMod.getSourceFunctionVector().elements();
		SourceFunction pSF = null;
		while( aEnum.hasMoreElements() )
		{
			pSF = ( SourceFunction ) aEnum.nextElement();
			int aStart = pSF.getStartInModuleSource();
			int aEnd = pSF.getEndInModuleSource();
			// A negative end offset marks a function with an open end, so any start at or after
			// aStart matches.
			if( StartPos >= aStart &&
				(aEnd < 0 || StartPos <= aEnd) )
				break;
			pSF = null;
		}
		if( pSF == null )
			return nRet;
		CodeBlock pCB;
		try
		{
			pCB = pSF.getCodeBlock();
		}
		catch( JSException ex )
		{
			pCB = null;
		}
		if( pCB == null )
			return nRet;
		Vector SSA = pCB.getStmtStartArray();
		if( SSA == null )
			return nRet;
		i = SSA.size();
		int k, StmtPos;
		DbgInfo pDI;
		for( k = 0; k < i; k++ )
		{
			pDI = (DbgInfo)SSA.elementAt( k );
			StmtPos = ((BaseNodeAccess)pDI.pStmtInfo).getSrcStartPos();
			if( StmtPos >= StartPos )
			{
				if( bSet )
					pCB.setBreakPoint( pDI.iStartPos );
				else
					pCB.clearBreakPoint( pDI.iStartPos );

				// report the line following the one holding the statement
				Line++;
				while( Line < nLines && StmtPos >= LA[ Line ] )
					Line++;
				nRet = Line;
				break;
			}
		}
		return nRet;
	}

	/**
	 * Clears breakpoints in every source function of the module; functions whose code block throws
	 * or is null are skipped.
	 */
	public final void clearAllBreakPoints( String pModName )
	{
		Module pMod = impFindModule( pModName );
		if( pMod == null )
			return ;

		Enumeration aEnum = pMod.getSourceFunctionVector().elements();
		SourceFunction pSF = null;
		while( aEnum.hasMoreElements() )
		{
			pSF = ( SourceFunction ) aEnum.nextElement();
			CodeBlock pCB;
			try
			{
				pCB = pSF.getCodeBlock();
			}
			catch( JSException ex )
			{
				pCB = null;
			}
			if( pCB != null )
				pCB.clearAllBreakPoints();
			pSF = null;
		}

	}

	public final String eval( String pDbgExpr, short nFrameIndex )
	{
		// bInBreak is set only from a debugger callback, so pDebugger is non-null whenever these
		// inspection calls reach it; otherwise they return null, -1 or false.
		if( bInBreak )
			return pDebugger.cppDbgEval( pDbgExpr, nFrameIndex );
		return null;
	}

	public final Object getStackTrace()
	{
		if( bInBreak )
			return pDebugger.cppGetStackTrace();
		return null;
	}

	public String getContextModuleName( short StackFrame )
	{
		// getRootTaskManager may build a manager here if none exists yet.
		if( bInBreak )
			return pDebugger.getContextModuleName( getRootTaskManager(), StackFrame );
		return null;
	}

	public int getContextStartLine( short StackFrame )
	{
		if( bInBreak )
			return pDebugger.getContextStartLine( getRootTaskManager(), StackFrame );
		return -1;
	}

	public int getContextStartColumn( short StackFrame )
	{
		if( bInBreak )
			return pDebugger.getContextStartColumn( getRootTaskManager(), StackFrame );
		return -1;
	}

	public int getContextEndLine( short StackFrame )
	{
		if( bInBreak )
			return pDebugger.getContextEndLine( getRootTaskManager(), StackFrame );
		return -1;
	}

	public int getContextEndColumn( short StackFrame )
	{
		if( bInBreak )
			return pDebugger.getContextEndColumn( getRootTaskManager(), StackFrame );
		return -1;
	}


	public final Object getLocalVariables( short nFrameIndex )
	{
		if( bInBreak )
			return pDebugger.cppGetLocalVariables( nFrameIndex );
		return null;
	}

	public final String dumpVariable( String pVarName, short nFrameIndex )
	{
		if( bInBreak )
			return pDebugger.cppDumpVariable( pVarName, nFrameIndex );
		return null;
	}

	public final void setVariable( String pVarName, String pVarValue,
		short nFrameIndex )
	{
		if( bInBreak )
			pDebugger.cppSetVariable( pVarName, pVarValue, nFrameIndex );
	}

	public final boolean isVariable( String pVarName, short nFrameIndex )
	{
		if( bInBreak )
			return pDebugger.cppIsVariable( pVarName, nFrameIndex );
		return false;
	}

	/**
	 * Unlike the step calls, stop leaves bInBreak as it is.
	 */
	public final void stop()
	{
		if( pDebugger != null )
			pDebugger.doStop();
	}
	public final void stepOver()
	{
		// Clearing the flag before resuming stops the inspection calls from reading a frame that
		// is about to change.
		bInBreak = false;
		if( pDebugger != null )
			pDebugger.doStepOverContinue( pRootObj );
	}
	public final void stepIn()
	{
		bInBreak = false;
		if( pDebugger != null )
			pDebugger.doStepContinue( pRootObj );
	}
	public final void stepOut()
	{
		bInBreak = false;
		if( pDebugger != null )
			pDebugger.doStepOutContinue( pRootObj );
	}
	public final void doContinue()
	{
		bInBreak = false;
		if( pDebugger != null )
			pDebugger.doRunContinue( pRootObj );
	}

	/**
	 * All engines share the one Debugger stored in Ip, and the lock on Ip.class keeps concurrent
	 * callers from creating two. Only the first listener is kept; later calls are ignored until
	 * removeDebuggingListener.
	 */
	public final void addDebuggingListener( DbgListener pNewDbgListener )
	{
		if( pDebugger == null )
		{
			synchronized( Ip.class )
			{
				pDebugger = Ip.getDebugger();
				if( pDebugger == null )
				{
					pDebugger = new Debugger();
					Ip.setDebugger( pDebugger );
				}
			}
		}
		if( pDbgListener == null )
		{
			pDbgListener = pNewDbgListener;
			pDebugger.addNativeDbgListener( this );
		}
	}

	public final void removeDebuggingListener()
	{
		if( pDbgListener != null )
		{
			pDbgListener = null;
			pDebugger.removeNativeDbgListener( this );
			// Resumes a paused script before the debugger reference is dropped, so the script is
			// not left waiting at a break.
			if( bInBreak )
				doContinue();
			pDebugger = null;
		}
	}


	public final void breaking( BaseObj pObj, String pModName, int StartLine,
		int StartColumn, int EndLine, int EndColumn,
		String pMsg, int ErrCode, 
		String pLocalVars, String pStack,
		String pModSource )
	{
		// The shared debugger reports breaks from every engine, so events for other roots are
		// ignored.
		if( pObj != pRootObj )
			return ;

		bLastCallRunning = false;
		bInBreak = true;
		if( pDbgListener != null )
			pDbgListener.breaking( pRootObj, pModName, StartLine, StartColumn,
				EndLine, EndColumn, pMsg, ErrCode, pLocalVars, pStack, pModSource );
		else
			doContinue();
			
	}

	public final void running( BaseObj pObj )
	{
		if( pObj == pRootObj )
		{
			bInBreak = false;
			// Forwards running only after a break or task start, so the listener hears it once per
			// transition.
			if( pDbgListener != null && !bLastCallRunning )
				pDbgListener.running( pRootObj );

			bLastCallRunning=true;
		}
	}

	public final void ready()
	{
		bInBreak = false;
		if( pDbgListener != null )
			pDbgListener.ready();
		bLastCallRunning=true;
	}


	public void taskInitCallback() {
		// Resetting the flag makes the following running call always reach the listener when a
		// task starts.
		bLastCallRunning = false;
		running( pRootObj );
	}
	/**
	 * Types 2 and 7, the results, are the ones treated as task completion.
	 */
	public void taskDoneCallback( int iType, Object aReturn, int nCallbackID, Throwable pError) {
		switch( iType ) {
			case 2:
			case 7: 
					ready();
					break;
		}			
	}
	/**
	 * Registration is not tracked.
	 */
	public void taskRegister( int nCallbackID, Task aTask){}
}
