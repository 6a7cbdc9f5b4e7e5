package valnotia.resource;

import valnotia.memory.Vector;

/** The resources a task has locked; the locks end with the task. */
public class ResourceList
{
	private Task	pTask;
	private Vector	aLocked = new Vector();

	ResourceList( Task pTask )
	{
		this.pTask = pTask;
	}

	/** waits while another task holds pRes */
	public void lockExclusive( Resource pRes ) throws ResourceLockException
	{
		TaskManager pMgr = pRes.getTaskManager();
		// end() releases locks and notifies on the manager's monitor, which wakes this wait.
		synchronized( pMgr )
		{
			// The owning task passes at once, and the resource is then listed a second time.
			while( pRes.pOwner != null && pRes.pOwner != pTask )
			{
				try
				{
					pMgr.wait();
				}
				catch( InterruptedException e )
				{
					// An interrupt leaves without taking the lock.
					throw new ResourceLockException( "interrupted" );
				}
			}
			pRes.pOwner = pTask;
			aLocked.addElement( pRes );
		}
	}

	/** called with the manager locked */
	void releaseAll()
	{
		for( int i = 0; i < aLocked.size(); i++ )
		{
			Resource pRes = (Resource)aLocked.elementAt( i );
			if( pRes.pOwner == pTask )
				pRes.pOwner = null;
		}
		aLocked.removeAllElements();
	}
}
