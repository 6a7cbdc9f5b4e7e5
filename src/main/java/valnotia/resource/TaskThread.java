package valnotia.resource;

/** Runs one task; when run() returns the manager ends it unless scheduleNotReady claimed it. */
public class TaskThread extends Thread
{
	private Task pTask;

	TaskThread( Task pTask )
	{
		super( "Task " + pTask );
		this.pTask = pTask;
		// A daemon thread, so a task still running does not keep the JVM alive.
		setDaemon( true );
	}

	public void run()
	{
		TaskManager pMgr = pTask.pManager;
		try
		{
			pTask.run();
		}
		catch( ResourceLockException e )
		{
		}
		finally
		{
			boolean bReady;
			synchronized( pMgr )
			{
				// Set under the manager's lock together with notifyAll, which wakes
				// scheduleNotReady.
				pTask.bRunReturned = true;
				bReady = !pTask.bNotReady;
				pMgr.notifyAll();
			}
			if( bReady )
				pMgr.ready( pTask );
		}
	}

	/** Waits until the task's run() has returned (or it ended unstarted); the caller then calls ready(). */
	public static void scheduleNotReady( Task pTask )
	{
		TaskManager pMgr = pTask.pManager;
		synchronized( pMgr )
		{
			// If run() has already returned, the thread ends the task itself and the caller's
			// later ready() does nothing.
			pTask.bNotReady = true;
			// ENDING or READY also ends the wait, for a task dropped before it ran.
			while( !pTask.bRunReturned && pTask.iState < Task.ENDING )
			{
				try
				{
					pMgr.wait();
				}
				catch( InterruptedException e )
				{
				}
			}
		}
	}
}
