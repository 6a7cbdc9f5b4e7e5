package valnotia.js.base;

/** A syntax error found while compiling. */
public class ParserException extends JSException
{
	public ParserException( String sMsg, String sSourceCode, int iStartPos, int iEndPos )
	{
		// Error number 1, kind "SyntaxError"; no module info until setModuleInfo adds it.
		super( 1, "SyntaxError", sMsg, null, sSourceCode, iStartPos, iEndPos );
	}
}
