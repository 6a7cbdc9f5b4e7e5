/*
 * Compiles and runs scripts against one root object, either directly through insertModule or
 * inside RootTasks, whose chain newTask grows under the manager's lock. Every run goes through
 * execute. It installs a fresh Ip as the current one and calls the function with the root as
 * scope. Rhino errors are turned into JSExceptions by toJSException, placed in the inserted module
 * whose source id matches. A per-thread slot lets other code find the manager serving the current
 * thread.
 */
package valnotia.js.ip;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

import valnotia.js.base.JSException;
import valnotia.js.base.ParserException;
import valnotia.js.comp.CodeGenerator;
import valnotia.memory.Vector;
import valnotia.resource.Resource;

/** Runs the scripts of one root object as a chain of RootTasks, one after the other. */
public class RootTaskManager
{
	/**
	 * One manager per thread, set and cleared by the static methods below.
	 */
	private static final ThreadLocal aThreadMgr = new ThreadLocal();

	/** the chain of tasks: each new task follows the last one */
	RootTask	pFirstTask;
	RootTask	pLastTask;

	/** locked exclusively by each running task */
	Resource	xResource;

	private Resource		pResource;
	private CodeGenerator	pCG;
	private Object			pJavaScript;
	private BaseObj			pRootObj;
	private Ip				pCurIp;
	private Vector			aModules = new Vector();

	public RootTaskManager( Resource pResource, CodeGenerator pCG )
	{
		this.pResource = pResource;
		this.pCG = pCG;
		xResource = new Resource( pResource.getTaskManager() );
	}

	public static RootTaskManager getRootTaskManagerForThread()
	{
		return (RootTaskManager)aThreadMgr.get();
	}

	public static void addRootTaskManagerForThread( RootTaskManager pMgr )
	{
		aThreadMgr.set( pMgr );
	}

	public static void removeRootTaskManagerForThread( RootTaskManager pMgr )
	{
		// Clears only when this manager holds the slot, so removing one manager never drops
		// another that was registered later on the same thread.
		if( aThreadMgr.get() == pMgr )
			aThreadMgr.remove();
	}

	public void setJavaScript( Object pJavaScript )	{ this.pJavaScript = pJavaScript; }
	public Object getJavaScript()					{ return pJavaScript; }
	public void setRootObj( BaseObj pRootObj )		{ this.pRootObj = pRootObj; }
	public BaseObj getRootObj()						{ return pRootObj; }
	public RootTask getFirstTask()					{ return pFirstTask; }
	public Resource getResource()					{ return pResource; }
	public synchronized Ip getCurIp()				{ return pCurIp; }

	/** forgets the inserted modules */
	public void Clr()
	{
		aModules.removeAllElements();
	}

	private synchronized RootTask newTask( String sName )
	{
		// The new task is given the previous last task, which links the chain; pFirstTask is set
		// only for the first task ever created.
		RootTask pTask = new RootTask( this, sName, 0, pLastTask );
		if( pFirstTask == null )
			pFirstTask = pTask;
		pLastTask = pTask;
		return pTask;
	}

	/** queues a task that compiles the source and runs it on the root */
	public RootTask startCompileAndRunTask( String sModName, String sSource, int iDbgMode,
		TaskDoneHandler pHandler, int nCallbackID )
	{
		RootTask pTask = newTask( sModName );
		pTask.setCompileAndRun( sSource, sModName, null, pHandler, nCallbackID, true, iDbgMode );
		// The handler hears of the task before it is handed to the resource's task manager;
		// without a handler no registration happens.
		if( pHandler != null )
			pHandler.taskRegister( nCallbackID, pTask );
		pResource.getTaskManager().insert( pTask );
		return pTask;
	}

	public RootTask getRunTask( Module pMod, BaseObj pThisObj, Object[] aParams,
		int nCallbackID, TaskDoneHandler pHandler )
	{
		// Unlike startCompileAndRunTask, this method and getInvokeTask only build and chain the
		// task, and the caller must schedule it.
		RootTask pTask = newTask( pMod.getName() );
		pTask.setRun( pMod, pThisObj, aParams, pHandler, nCallbackID );
		return pTask;
	}

	public RootTask getInvokeTask( String sName, BaseObj pThisObj, Object[] aParams,
		int nCallbackID, TaskDoneHandler pHandler )
	{
		RootTask pTask = newTask( sName );
		pTask.setInvoke( sName, pThisObj, aParams, pHandler, nCallbackID );
		return pTask;
	}

	/** adds the module and runs its top-level code in the root */
	public void insertModule( Module pMod )
	{
		// The module is listed even when its code fails or no root is set yet, so later errors can
		// still be placed in its source; without a root its code does not run.
		aModules.addElement( pMod );
		if( pRootObj != null )
		{
			try
			{
				execute( pMod, (Function)pMod.pScript, null, null, null, false );
			}
			catch( JSException e )
			{
				// Errors in a module's top-level code are printed, not passed on.
				System.err.println( "module " + pMod.getName() + ": " + e.getMessage() );
			}
		}
	}

	Object compileAndRunImpl( String sSource, String sModName, BaseObj pThisObj,
		RootTask pTask, boolean bReturnImplicit, int iDbgMode ) throws JSException
	{
		Module pMod = compileImpl( sSource, sModName, pTask );
		return execute( pMod, (Function)pMod.pScript, pThisObj, null, pTask, true );
	}

	Module compileImpl( String sSource, String sModName, RootTask pTask ) throws JSException
	{
		Module pMod;
		try
		{
			pMod = pCG.genModule( sSource );
		}
		catch( ParserException e )
		{
			// Syntax errors carry the module name before being rethrown.
			e.setModuleInfo( sModName );
			throw e;
		}
		pMod.setName( sModName );
		return pMod;
	}

	Object invokeImpl( BaseObj pThisObj, String sName, Object[] aParams ) throws JSException
	{
		// getProperty also searches the root's prototype chain.
		Object pFunc = ScriptableObject.getProperty( pRootObj, sName );
		if( !(pFunc instanceof Function) )
			throw new JSException( 2, "TypeError", sName + " is not a function", null, null, 0, 0 );
		return BaseObj.toJava( execute( null, (Function)pFunc, pThisObj, aParams, null, false ) );
	}

	Object runImpl( Module pMod, BaseObj pThisObj, Object[] aParams, RootTask pTask,
		boolean bReturnImplicit, int iDbgMode ) throws JSException
	{
		return BaseObj.toJava( execute( pMod, (Function)pMod.pScript, pThisObj, aParams, pTask, false ) );
	}

	/** calls pFunc on the root with a new current Ip; gives the script value, or its text */
	private Object execute( Module pMod, Function pFunc, BaseObj pThisObj, Object[] aParams,
		RootTask pTask, boolean bString ) throws JSException
	{
		Ip pIp = new Ip();
		Ip pOldIp;
		synchronized( this )
		{
			// The previous Ip is saved here and restored in finally, so a nested execute leaves
			// the outer run's Ip current again.
			pOldIp = pCurIp;
			pCurIp = pIp;
			// A task already told to terminate gets mode 512 before entering, so the first
			// instruction-count check (every 5000 instructions) throws Ip.Stop.
			if( pTask != null && pTask.bTerminate )
				pIp.setDbgMode( 512 );
		}
		Context cx = Ip.enter( this, pIp );
		try
		{
			Object[] aArgs = new Object[ aParams == null ? 0 : aParams.length ];
			for( int i = 0; i < aArgs.length; i++ )
				aArgs[i] = BaseObj.toScript( aParams[i], this );
			Scriptable pThis = pThisObj != null ? pThisObj : pRootObj;
			// The root is the scope, and this is pThisObj or, when that is null, the root.
			Object pRet = pFunc.call( cx, pRootObj, pThis, aArgs );
			// With bString, undefined becomes null and any other value becomes its script string.
			return !bString ? pRet : pRet instanceof Undefined ? null : Context.toString( pRet );
		}
		catch( RhinoException e )
		{
			// Ip.Stop extends Error, not RhinoException, so a stopped script passes by this catch
			// unchanged.
			throw toJSException( e, pMod );
		}
		finally
		{
			// Balances Ip.enter even on failure.
			Context.exit();
			synchronized( this )
			{
				pCurIp = pOldIp;
			}
		}
	}

	/** the error with its position in the module that raised it */
	private JSException toJSException( RhinoException e, Module pMod )
	{
		// Searches every inserted module for the error's source name; the last match wins, and
		// without a match the given pMod stays.
		for( int i = 0; i < aModules.size(); i++ )
			if( ((Module)aModules.elementAt( i )).getSourceId().equals( e.sourceName() ) )
				pMod = (Module)aModules.elementAt( i );
		// Rhino's column is 1-based while getPos wants 0-based; a column of 0 gives -1, which
		// getPos treats as 0.
		int iPos = pMod == null ? 0 : Module.getPos( pMod.getLineStartArray(), e.lineNumber(), e.columnNumber() - 1 );
		String sKind = e instanceof EcmaError ? ((EcmaError)e).getName()
			: e instanceof JavaScriptException ? "uncaught exception" : "Error";
		String sMsg = e instanceof EcmaError ? ((EcmaError)e).getErrorMessage() : e.details();
		// Codes are 2 for an EcmaError, 3 for a value thrown by script and 4 otherwise; start and
		// end are the same offset.
		return new JSException( e instanceof EcmaError ? 2 : e instanceof JavaScriptException ? 3 : 4,
			sKind, sMsg, pMod, pMod == null ? null : pMod.getSource(), iPos, iPos );
	}
}
