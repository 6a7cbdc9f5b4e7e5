package valnotia.js.base;

/** A script error: error number, kind and details, where it stands and in which module. */
public class JSException extends Exception
{
	private int		iError;
	private String	sMsg1;
	private String	sMsg2;
	private Object	pModuleInfo;
	private String	sSourceCode;
	private int		iStartPos;
	private int		iEndPos;

	/** sMsg1 is the kind of error, sMsg2 its details; positions are offsets into sSourceCode */
	public JSException( int iError, String sMsg1, String sMsg2, Object pModuleInfo,
						String sSourceCode, int iStartPos, int iEndPos )
	{
		// The message joins kind and details, e.g. kind "SyntaxError" and details "missing ;" give
		// "SyntaxError: missing ;".
		super( sMsg1 + ": " + sMsg2 );
		this.iError = iError;
		this.sMsg1 = sMsg1;
		this.sMsg2 = sMsg2;
		this.pModuleInfo = pModuleInfo;
		this.sSourceCode = sSourceCode;
		this.iStartPos = iStartPos;
		this.iEndPos = iEndPos;
	}

	public int getError()			{ return iError; }
	public String getMsg1()			{ return sMsg1; }
	public String getMsg2()			{ return sMsg2; }
	public String getSourceCode()	{ return sSourceCode; }
	public int getStartPos()		{ return iStartPos; }
	public int getEndPos()			{ return iEndPos; }

	/** the Module, or the name of the module */
	public Object getModuleInfo()
	{
		return pModuleInfo;
	}

	/**
	 * Lets a caller attach the Module, or its name, after the exception was made.
	 */
	public void setModuleInfo( Object pModuleInfo )
	{
		this.pModuleInfo = pModuleInfo;
	}
}
