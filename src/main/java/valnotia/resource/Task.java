package valnotia.resource;

/** A unit of work that a TaskManager runs on its own TaskThread once its previous tasks have ended. */
public abstract class Task
{
	/**
	 * States are ordered: TaskManager compares them with < and >=, so any new state must keep this
	 * order.
	 */
	static final int QUEUED		= 1;
	static final int RUNNING	= 2;
	static final int ENDING		= 3;
	static final int READY		= 4;

	private String			sName;
	private ResourceList	aResources = new ResourceList( this );

	Task[]		aPrevious;
	int			iState;
	TaskManager	pManager;

	/** set when run() has returned */
	boolean		bRunReturned;

	/** set by TaskThread.scheduleNotReady: the caller calls ready() */
	boolean		bNotReady;

	/** pResource and iFlags describe the task's access; tasks here lock what they need in run() */
	public Task( String sName, Resource pResource, int iFlags )
	{
		// pResource and iFlags are not kept.
		this.sName = sName;
	}

	public void setPreviousTasks( Task[] aTasks )
	{
		aPrevious = aTasks;
	}

	public ResourceList getResources()
	{
		return aResources;
	}

	/** tasks keep no transaction log, so there is nothing to switch off */
	public void changeToNotTransacted()
	{
	}

	/**
	 * Runs on its own TaskThread; a ResourceLockException ends the task like a normal return.
	 */
	public abstract void run() throws ResourceLockException;

	/** called once, when the task has ended */
	public void ready()
	{
	}

	/** called on a running task to stop it */
	public void terminate()
	{
	}

	public String toString()
	{
		return sName;
	}
}
