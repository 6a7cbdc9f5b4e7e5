package valnotia.js.ip;

import valnotia.js.base.JSException;
import valnotia.js.base.ParserException;
import valnotia.resource.ResourceLockException;
import valnotia.resource.Task;

/** This class provides a Task object for executing JS code */
public class RootTask extends Task
{
	static final int COMPILE_RUN	= 1;
	static final int COMPILE		= 2;
	static final int INVOKE			= 3;
	static final int RUN			= 4;

		/* task type */
	private int iTaskType;

	/* used to determine the result format */
	private int iCallbackTypeId;

	/* callback parameter */
	private int nCallbackID;

	/* mode for debugging */
	private int iDbgMode;

	/* command related: reference the root task manager */
	private RootTaskManager aMgr;

	/* command related: store compile and run */
	private Module		pMod;
	private String		pSource;
	private String		sModuleName;
	private BaseObj		pThisObj;
	private Object[]	pParams;

	private TaskDoneHandler pDoneCallback;

	private boolean bReturnImplicit;

	/** task should terminate immediatly? */
	boolean bTerminate;

	/** error during task execution */
	private Throwable pError;

	/** return value of task execution */
	private Object pRet;

	/** Constructor for this task. aName is the name, iFlags the access
	  * modes, aTaskSrc an optional task which is set as previous task. */
	RootTask( final RootTaskManager aBase, final String aName,
			  final int iFlags, final Task aTaskSrc )
	{
		super( aName, null, iFlags );

			/* reference to the rootmanager */
		aMgr = aBase;

			/* previous tasks? */
		if( aTaskSrc != null )
		{
			Task pTasks[] = new Task[1];
			pTasks[0] = aTaskSrc;
			setPreviousTasks( pTasks );
		}
	}

	/** returns the return value of the task */
	public Object getReturn()
	{
		return pRet;
	}

	/** Prepares the Task for immediate compilation and execution.
	 * @param pSource JS source code
	 * @param sModuleName name of the module
	 * @param pThisObj use this as 'this' in subfunctions
	 * @param pDoneCallback call TaskDoneCallback
	 * @param nCallbackID Handle for the callback
	 * @param bReturnImplicit If TRUE, return value of last line is returned
	 * @param iDbgMode use these flags for the dbgHandler
	 */
	void setCompileAndRun(
				final String pSource,
				final String sModuleName,
				final BaseObj pThisObj,
				final TaskDoneHandler pDoneCallback,
				final int nCallbackID,
				final boolean bReturnImplicit,
				final int iDbgMode )
	{
		this.pSource = pSource;
		this.sModuleName = sModuleName;
		this.pThisObj = pThisObj;
		this.pDoneCallback = pDoneCallback;
		this.nCallbackID = nCallbackID;
		this.bReturnImplicit = bReturnImplicit;
		this.iDbgMode = iDbgMode;
		this.iTaskType = COMPILE_RUN;
        this.iCallbackTypeId = 2;
	}

	/** Prepares the Task for immediate compilation. */
	void setCompile( final String pSource,
                     final String sModuleName,
			         final TaskDoneHandler pDoneCallback )
	{
		this.pSource = pSource;
        this.sModuleName = sModuleName;
		this.pDoneCallback = pDoneCallback;
		this.iTaskType = COMPILE;
        this.iCallbackTypeId = 1;
	}

	/** Prepares the Task for immediate method invocation. */
	void setInvoke( final String pMethod,
					final BaseObj pThisObj,
					final Object[] ppParams,
					final TaskDoneHandler pDoneCallback,
					final int nCallbackID )
	{
		this.pSource = pMethod;
		this.pThisObj = pThisObj;
		this.pParams = ppParams;
		this.pDoneCallback = pDoneCallback;
		this.nCallbackID = nCallbackID;
		this.iTaskType = INVOKE;
        this.iCallbackTypeId = 7;
	}

	/** Prepares the Task for immediate run of a module. */
	void setRun( final Module pMod,
				 final BaseObj pThisObj,
				 final Object[] pParams,
				 final TaskDoneHandler pDoneCallback,
				 final int nCallbackID )
	{
		this.pMod = pMod;
		this.pThisObj = pThisObj;
		this.pParams = pParams;
		this.pDoneCallback = pDoneCallback;
		this.nCallbackID = nCallbackID;
		this.iTaskType = RUN;
        this.iCallbackTypeId = 2;
	}

	/** Returns a thrown exception during the task execution. Returns NULL
	  * if no error is thrown. */
	public Throwable getTaskError()
		{ return pError; }

	/** Ends the task and notifies the debugger and the done callback.
	  * Called after terminating the task and if the task was ended
	  * normally.	*/
    private void endTask()
    {
        synchronized( aMgr )
        {
            // Only the last queued task clears the manager's task chain.
            if( aMgr.pLastTask == this )
            {
                aMgr.pLastTask = null;
                aMgr.pFirstTask = null;
            }
        }

        // normally we use the return type set by the prepare methods
        int iCbTypeId = iCallbackTypeId;

        // but if there was an error the return type
        // gets changed to error
        if( pError != null )
        {
            // Error ids: 1 maps to 4, 2 to 4 on a parser error and 5 otherwise, 7 to 6, anything
            // else to 3.
            iCbTypeId = 3;
            switch (iCallbackTypeId )
            {
                case 1:
                    iCbTypeId = 4;
                    break;

                case 2:
                    if (pError instanceof ParserException)
                        iCbTypeId = 4;
                    else
                        iCbTypeId = 5;
                    break;

                case 7:
                    iCbTypeId = 6;
                    break;
            }
        }

        Debugger aDbg = Ip.getDebugger();
        // The debugger hears of the end before the done callback.
        if ( aDbg != null )
            aDbg.dbgTaskDoneCallback(
                aMgr.getRootObj(), iCbTypeId, pRet, nCallbackID, pError );

        if( pDoneCallback != null )
        {
            pDoneCallback.taskDoneCallback(
                iCbTypeId, pRet, nCallbackID, pError );
        }
        // Cleared so the done callback fires at most once per prepare call.
        pDoneCallback = null;
    }

	/** This function gets called when the Task has ended, also after terminate(). */
	public void ready()
	{
        endTask();
	}

	public void terminate()
	{
		// Stop request and the flag are set under the manager lock, the same lock endTask takes.
		synchronized( aMgr )
		{
			Ip aCurIp = aMgr.getCurIp();

				/* set debug mode, to stop execution */
			if( aCurIp != null )
				aCurIp.setDbgMode( 512 );

				/* set terminate flags */
			bTerminate = true;
		}

        // A script of the task halted at a break ends too; the task reports in ready(), once
        // run() has returned.
        Debugger aDbg = Ip.getDebugger();
        if( aDbg != null )
            aDbg.doFinishNow( aMgr.getRootObj() );
	}

	/** Runs the task with an exclusive lock and not transacted. */
	public void run() throws ResourceLockException
	{
			/* lock the resource exclusively */
		getResources().lockExclusive( aMgr.xResource );

			/* work intransacted! */
		changeToNotTransacted();

            // notify the callback of the start
        if( pDoneCallback != null )
            pDoneCallback.taskInitCallback();

		try
		{
			switch( iTaskType )
			{
			// The manager is registered for this thread only while compiling and running.
			case COMPILE_RUN:
					/* register aMgr for the current thread */
				RootTaskManager.addRootTaskManagerForThread( aMgr );
				try
				{
					pRet = aMgr.compileAndRunImpl(
						this.pSource, this.sModuleName, this.pThisObj,
						this, this.bReturnImplicit, this.iDbgMode );
				}
				finally
				{
					RootTaskManager.removeRootTaskManagerForThread( aMgr );
				}

				break;

			case COMPILE:
				pRet = aMgr.compileImpl( this.pSource, this.sModuleName, this );
				break;

			case INVOKE:
				pRet = aMgr.invokeImpl( this.pThisObj, this.pSource, this.pParams );
				break;

			case RUN:
				pRet = aMgr.runImpl(
					this.pMod, this.pThisObj, this.pParams, this, false, 0 );
				break;
			}
		}
		catch( Ip.Stop aE )
		{
				/* stopped by terminate(): the task ends with no result */
		}
		catch( JSException aE )
		{
			pError = aE;

				/* return the source in case of a parser exception */
			if( aE instanceof ParserException )
				pRet = this.pSource;

			System.out.println( "EXCEPTION: " + aE );
			aE.printStackTrace();
		}
		catch( Throwable aE )
		{
			pError = aE;
			System.out.println( "INTERNAL ERROR: EXCEPTION: " + aE );
			aE.printStackTrace();
		}
	}
};
