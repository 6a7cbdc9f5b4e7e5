// Stand-in for the office component bridge (a native program that cannot be had here): it does
// the bridge's part with Engine on a root object that holds a stand-in TextDocument as "doc".
//   -m FILE: compile the module (named as the file, without extension)
//   -b MODULE:LINE: set a breakpoint   -w EXPR: evaluate at each break   -s: step over, not continue
//   -i MODULE.FUNCTION [ARG...]: invoke   -r SOURCE: run
package valnotia.js.uno;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import valnotia.js.base.Identifier;
import valnotia.js.ip.BaseObj;
import valnotia.memory.AtomUnion;

public class Office
{
	public static void main( String[] aArgs ) throws Exception
	{
		BaseObj pRoot = new BaseObj( null );
		final Engine pEngine = new Engine( pRoot );
		TextDocument aDoc = new TextDocument();
		pRoot.newRTLObjectProperty( new Identifier( "doc" ),
			new AtomUnion( new StubUnoObject( pEngine.getRootTaskManager(), aDoc ) ), 0, AtomUnion.OBJECT );
		final List<String> aWatches = new ArrayList<>();
		final boolean[] bStep = { false };
		pEngine.addDebuggingListener( new DbgListener()
		{
			public void breaking( BaseObj pObj, String sMod, int nStartLine, int nStartColumn, int nEndLine,
				int nEndColumn, String sMsg, int nErrCode, String sLocals, String sStack, String sSource )
			{
				System.out.println( "break " + sMod + " " + nStartLine + ":" + nStartColumn + "-" + nEndLine + ":"
					+ nEndColumn + " " + sMsg + "\n  locals: " + sLocals + "\n  stack: " + sStack );
				if( sStack.isEmpty() )
					return;
				for( String sExpr : aWatches )
					System.out.println( "  " + sExpr + " = " + pEngine.eval( sExpr, (short)0 ) );
				if( bStep[0] )
					pEngine.stepOver();
				else
					pEngine.doContinue();
			}

			public void running( BaseObj pObj )
			{
				System.out.println( "running" );
			}

			public void ready()
			{
				System.out.println( "ready" );
			}
		} );
		for( int i = 0; i < aArgs.length; i++ )
		{
			String sArg = aArgs[i];
			if( sArg.equals( "-m" ) )
			{
				String sFile = Paths.get( aArgs[++i] ).getFileName().toString();
				System.out.println( "compile " + sFile + ": " + pEngine.compile( sFile.replaceFirst( "\\.[^.]*$", "" ),
					new String( Files.readAllBytes( Paths.get( aArgs[i] ) ) ) ) );
			}
			else if( sArg.equals( "-b" ) )
			{
				String[] aAt = aArgs[++i].split( ":" );
				System.out.println( "breakpoint " + aArgs[i] + " at line "
					+ pEngine.setBreakPoint( aAt[0], Integer.parseInt( aAt[1] ), true ) );
			}
			else if( sArg.equals( "-w" ) )
				aWatches.add( aArgs[++i] );
			else if( sArg.equals( "-s" ) )
				bStep[0] = true;
			else if( sArg.equals( "-r" ) )
				System.out.println( "run: " + pEngine.run( aArgs[++i], null, null ) );
			else if( sArg.equals( "-i" ) )
			{
				String sName = aArgs[++i];
				List<Object> aParams = new ArrayList<>();
				while( i + 1 < aArgs.length && !aArgs[i + 1].startsWith( "-" ) )
				{
					String sParam = aArgs[++i];
					aParams.add( sParam.matches( "[0-9.]+" ) ? (Object)Double.valueOf( sParam ) : sParam );
				}
				System.out.println( "invoke " + sName + ": " + pEngine.invoke( sName, aParams.toArray() ) );
			}
		}
		System.out.println( "doc: title " + aDoc.getTitle() + ", " + aDoc.getParagraphCount() + " paragraphs" );
		System.exit( 0 );
	}
}
