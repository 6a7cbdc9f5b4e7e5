package valnotia.js.ip;

/** Hears of breaks of the Debugger. */
public interface NativeDbgListener
{
	/** lines and columns are 1-based */
	void breaking( BaseObj pRoot, String sModName, int nStartLine, int nStartColumn,
		int nEndLine, int nEndColumn, String sMsg, int nErrCode,
		String sLocalVars, String sStack, String sModSource );

	void running( BaseObj pRoot );

	void ready();
}
