package valnotia.js.base;

import valnotia.resource.Resource;
import valnotia.resource.TaskManager;

/** Owns the one process-wide resource and its task manager. */
public class GlobalResManager
{
	/**
	 * Built once when the class loads; every caller shares this instance and its task manager.
	 */
	private static final Resource aGlobalResource = new Resource( new TaskManager() );

	public static Resource getGlobalResource()
	{
		return aGlobalResource;
	}
}
