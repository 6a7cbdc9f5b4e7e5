/*
 * Compiles script source into a Module with Rhino: the source is parsed to an AST, the Module is
 * made from it, the AST is transformed to IR and compiled by the interpreter, and the script
 * object and debuggable code are attached to the Module. The nested reporter keeps only the first
 * parse or transform error, and check turns it into a ParserException. A Context is entered for
 * the compile and exited in every case.
 */
package valnotia.js.comp;

import org.mozilla.javascript.CompilerEnvirons;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.IRFactory;
import org.mozilla.javascript.Interpreter;
import org.mozilla.javascript.Parser;
import org.mozilla.javascript.ast.AstRoot;
import org.mozilla.javascript.ast.IdeErrorReporter;
import org.mozilla.javascript.ast.ScriptNode;
import org.mozilla.javascript.debug.DebuggableScript;

import valnotia.js.base.ParserException;
import valnotia.js.ip.Ip;
import valnotia.js.ip.Module;

/** Compiles a source to a Module. */
public class CodeGenerator
{
	/**
	 * Shared by all generators; nextId is synchronized so concurrent compiles get distinct ids
	 * such as module1 and module2.
	 */
	private static int nModules;

	private boolean bDbgFlag;

	public void setDbgFlag( boolean bDbgFlag )
	{
		this.bDbgFlag = bDbgFlag;
	}

	public Module genModule( String sSource ) throws ParserException
	{
		Context cx = Ip.enter( null, null );
		ErrorReporter aReporter = new ErrorReporter( sSource );
		try
		{
			CompilerEnvirons aEnv = new CompilerEnvirons();
			aEnv.initFromContext( cx );
			aEnv.setGenerateDebugInfo( bDbgFlag );
			String sId = "module" + nextId();
			AstRoot aRoot = new Parser( aEnv, aReporter ).parse( sSource, sId, 1 );
			Module pMod = new Module( sSource, sId, aRoot );
			ScriptNode aTree = new IRFactory( aEnv, aReporter ).transformTree( aRoot );
			// Errors the parser or IR factory reported without throwing stop here, before anything
			// is compiled.
			aReporter.check();
			Interpreter aIp = new Interpreter();
			Object aCode = aIp.compile( aEnv, aTree, aTree.getEncodedSource(), false );
			pMod.setScript( aIp.createScriptObject( aCode, null ), aTree, (DebuggableScript)aCode );
			return pMod;
		}
		catch( RuntimeException e )
		{
			// A runtime failure is recorded only if no earlier error was; check then throws the
			// first error as ParserException, so the original exception is rethrown only when no
			// error text was recorded.
			aReporter.error( e.getMessage(), null, 0, 0 );
			aReporter.check();
			throw e;
		}
		finally
		{
			Context.exit();
		}
	}

	private static synchronized int nextId()
	{
		return ++nModules;
	}

	/** keeps the first error */
	private static class ErrorReporter implements IdeErrorReporter
	{
		private String	sSource;
		private String	sMsg;
		private int		iStart;
		private int		iEnd;

		ErrorReporter( String sSource )
		{
			this.sSource = sSource;
		}

		void check() throws ParserException
		{
			if( sMsg != null )
				throw new ParserException( sMsg, sSource, iStart, iEnd );
		}

		public void error( String sMessage, String sName, int iOffset, int nLength )
		{
			if( sMsg == null )
			{
				sMsg = sMessage;
				iStart = iOffset;
				// The end is exclusive: offset 10 with length 4 spans 10 to 14.
				iEnd = iOffset + nLength;
			}
		}

		public void error( String sMessage, String sName, int nLine, String sLine, int nLineOffset )
		{
			// Turns a 1-based line and column into a source offset, the column made 0-based by
			// subtracting one; the length is 0.
			error( sMessage, sName, Module.getPos( Module.createLineStartArray( sSource ), nLine, nLineOffset - 1 ), 0 );
		}

		public void warning( String sMessage, String sName, int iOffset, int nLength )
		{
		}

		public void warning( String sMessage, String sName, int nLine, String sLine, int nLineOffset )
		{
		}

		public EvaluatorException runtimeError( String sMessage, String sName, int nLine, String sLine, int nLineOffset )
		{
			error( sMessage, sName, nLine, sLine, nLineOffset );
			return new EvaluatorException( sMessage, sName, nLine, sLine, nLineOffset );
		}
	}
}
