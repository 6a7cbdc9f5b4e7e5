package valnotia.resource;

/** Something tasks lock; it belongs to the task manager that schedules them. */
public class Resource
{
	/**
	 * lockExclusive locks and waits on this manager's monitor.
	 */
	private TaskManager pTaskManager;

	/** the task holding the exclusive lock */
	Task pOwner;

	public Resource( TaskManager pTaskManager )
	{
		this.pTaskManager = pTaskManager;
	}

	public TaskManager getTaskManager()
	{
		return pTaskManager;
	}
}
