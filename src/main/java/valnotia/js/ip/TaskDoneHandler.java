package valnotia.js.ip;

import valnotia.resource.Task;

/** Hears of a RootTask: registered, started and done. */
public interface TaskDoneHandler
{
	/** iType: 2 result, 4 syntax error, 5 script error, 6 invoke error, 7 invoke result */
	void taskDoneCallback( int iType, Object pRet, int nCallbackID, Throwable pError );

	void taskInitCallback();

	/**
	 * For compile-and-run tasks this is called before the task is queued.
	 */
	void taskRegister( int nCallbackID, Task aTask );
}
