package valnotia.resource;

import valnotia.memory.Vector;

/** Starts each inserted task once its previous tasks have ended, and ends tasks. */
public class TaskManager
{
	/** inserted tasks that have not ended */
	private Vector aTasks = new Vector();

	public synchronized void insert( Task pTask )
	{
		pTask.pManager = this;
		pTask.iState = Task.QUEUED;
		aTasks.addElement( pTask );
		startTasks();
	}

	private void startTasks()
	{
		for( int i = 0; i < aTasks.size(); i++ )
		{
			Task pTask = (Task)aTasks.elementAt( i );
			if( pTask.iState == Task.QUEUED && previousEnded( pTask ) )
			{
				pTask.iState = Task.RUNNING;
				new TaskThread( pTask ).start();
			}
		}
	}

	private static boolean previousEnded( Task pTask )
	{
		if( pTask.aPrevious != null )
			for( int i = 0; i < pTask.aPrevious.length; i++ )
				if( pTask.aPrevious[i] != null && pTask.aPrevious[i].iState != Task.READY )
					return false;
		return true;
	}

	/** Ends the task once: calls its ready(), releases its locks and starts the tasks waiting on it. */
	public void ready( Task pTask )
	{
		if( pTask == null )
			return;
		synchronized( this )
		{
			// The check and the set happen under the lock, so a task is ended only once even with
			// two callers.
			if( pTask.iState >= Task.ENDING )
				return;
			pTask.iState = Task.ENDING;
		}
		// The task's ready() runs without the manager's lock held.
		end( pTask );
	}

	/** ready() and terminate() of one task never run at the same time */
	private void end( Task pTask )
	{
		synchronized( pTask )
		{
			// Runs under the task's monitor, as terminate() does, so the two never overlap.
			pTask.ready();
		}
		synchronized( this )
		{
			// READY is set before startTasks so tasks waiting on this one see it ended; notifyAll
			// wakes lockExclusive and scheduleNotReady.
			pTask.iState = Task.READY;
			aTasks.removeElement( pTask );
			pTask.getResources().releaseAll();
			notifyAll();
			startTasks();
		}
	}

	public void terminateTaskAndDepTasks( Task pTask )
	{
		terminate( pTask, true );
	}

	/** terminates the tasks that have pTask among their previous tasks, transitively */
	public void terminateDependendTasks( Task pTask )
	{
		terminate( pTask, false );
	}

	/** A running task gets terminate(); one that has not started never runs and is ended. */
	private void terminate( Task pTask, boolean bSelf )
	{
		Vector aFound = new Vector();
		Vector aStop = new Vector();
		Vector aDrop = new Vector();
		synchronized( this )
		{
			aFound.addElement( pTask );
			// aFound grows while it is scanned, which collects dependents transitively; contains()
			// keeps each task once.
			for( int i = 0; i < aFound.size(); i++ )
				for( int k = 0; k < aTasks.size(); k++ )
				{
					Task pDep = (Task)aTasks.elementAt( k );
					if( pDep.aPrevious != null && !aFound.contains( pDep )
						&& java.util.Arrays.asList( pDep.aPrevious ).contains( aFound.elementAt( i ) ) )
						aFound.addElement( pDep );
				}
			// Index 0 is pTask itself, skipped when only its dependents are terminated.
			for( int i = bSelf ? 0 : 1; i < aFound.size(); i++ )
			{
				Task pCur = (Task)aFound.elementAt( i );
				if( pCur.iState == Task.RUNNING )
					aStop.addElement( pCur );
				else if( pCur.iState < Task.RUNNING )
				{
					// Marking it ENDING under the lock means startTasks never starts it and
					// ready() does nothing more.
					pCur.iState = Task.ENDING;
					aDrop.addElement( pCur );
				}
			}
		}
		// A running task only gets terminate(); its thread ends it when run() returns.
		for( int i = 0; i < aStop.size(); i++ )
		{
			Task pStop = (Task)aStop.elementAt( i );
			synchronized( pStop )
			{
				pStop.terminate();
			}
		}
		for( int i = 0; i < aDrop.size(); i++ )
			end( (Task)aDrop.elementAt( i ) );
	}
}
