/*
 * Parses a compiled script's syntax tree into SourceFunctions, one for each function node plus one
 * for the module body, and each collects debug info for its statements. It also keeps line-start
 * offsets so that a line and column can be turned into a source offset. The constructor must run
 * first. setScript then links each of Rhino's compiled functions to its SourceFunction through a
 * static weak map, which getSourceFunction reads.
 */
package valnotia.js.ip;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.mozilla.javascript.Script;
import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.AstRoot;
import org.mozilla.javascript.ast.BreakStatement;
import org.mozilla.javascript.ast.ContinueStatement;
import org.mozilla.javascript.ast.ExpressionStatement;
import org.mozilla.javascript.ast.FunctionNode;
import org.mozilla.javascript.ast.Loop;
import org.mozilla.javascript.ast.ReturnStatement;
import org.mozilla.javascript.ast.ScriptNode;
import org.mozilla.javascript.ast.SwitchStatement;
import org.mozilla.javascript.ast.ThrowStatement;
import org.mozilla.javascript.ast.VariableDeclaration;
import org.mozilla.javascript.debug.DebuggableScript;

import valnotia.memory.Vector;

/** A compiled script: its source, its functions and their statements. */
public class Module
{
	/** the SourceFunction of each compiled function of every module */
	private static final Map aFunctions = Collections.synchronizedMap( new WeakHashMap() );

	private String	sName;
	private String	sSource;
	private String	sSourceId;
	private int[]	aLineStarts;
	private Vector	aSourceFunctions = new Vector();
	/**
	 * Keyed by node identity, so each parsed node gets exactly one SourceFunction.
	 */
	private Map		aNodeFunctions = new IdentityHashMap();
	Script			pScript;

	/** sSourceId: the name Rhino knows the module by */
	public Module( String sSource, String sSourceId, final AstRoot aRoot )
	{
		this.sSource = sSource;
		this.sSourceId = sSourceId;
		aLineStarts = createLineStartArray( sSource );
		// The visitor sees each node before its children, and returning true descends into them,
		// so the AstRoot itself registers first; statements outside any function go to the module
		// body's code block.
		aRoot.visit( n -> {
			if( n instanceof ScriptNode )
				getFunction( (ScriptNode)n );
			else if( n instanceof ExpressionStatement || n instanceof ReturnStatement
				|| n instanceof Loop || n instanceof SwitchStatement || n instanceof ThrowStatement
				|| n instanceof BreakStatement || n instanceof ContinueStatement
				|| n instanceof VariableDeclaration && ((VariableDeclaration)n).isStatement() )
				getFunction( n.getEnclosingFunction() == null ? aRoot : n.getEnclosingFunction() ).pCodeBlock
					.addStmt( new DbgInfo( n.getLineno(), new BaseNodeAccess(
						n.getAbsolutePosition(), n.getAbsolutePosition() + n.getLength() ) ) );
			return true;
		} );
		// Sorts the module body (end -1) last and the rest by descending start, so a nested
		// function, which starts after its enclosing one, comes before it.
		aSourceFunctions.sort( ( a, b ) -> ((SourceFunction)a).getEndInModuleSource() < 0 ? 1
			: ((SourceFunction)b).getEndInModuleSource() < 0 ? -1
			: ((SourceFunction)b).getStartInModuleSource() - ((SourceFunction)a).getStartInModuleSource() );
	}

	private SourceFunction getFunction( ScriptNode aNode )
	{
		SourceFunction pSF = (SourceFunction)aNodeFunctions.get( aNode );
		if( pSF == null )
		{
			// Nodes other than a FunctionNode get an empty name, and only the AstRoot gets end -1.
			pSF = new SourceFunction( this, aNode instanceof FunctionNode ? ((FunctionNode)aNode).getName() : "",
				aNode.getAbsolutePosition(), aNode instanceof AstRoot ? -1 : aNode.getAbsolutePosition() + aNode.getLength() );
			aNodeFunctions.put( aNode, pSF );
			aSourceFunctions.addElement( pSF );
		}
		return pSF;
	}

	/** pairs the compiled functions with the parsed ones */
	public void setScript( Script pScript, ScriptNode aNode, DebuggableScript aCode )
	{
		this.pScript = pScript;
		// Pairing by index i relies on compiled and parsed nested functions sharing one order, and
		// the recursion covers every depth; the weak map drops an entry once its compiled code is
		// no longer referenced.
		aFunctions.put( aCode, getFunction( aNode ) );
		for( int i = 0; i < aNode.getFunctionCount(); i++ )
			setScript( pScript, aNode.getFunctionNode( i ), aCode.getFunction( i ) );
	}

	static SourceFunction getSourceFunction( DebuggableScript aCode )
	{
		return (SourceFunction)aFunctions.get( aCode );
	}

	public String getName()
	{
		return sName;
	}

	public void setName( String sName )
	{
		this.sName = sName;
	}

	public String getSource()
	{
		return sSource;
	}

	String getSourceId()
	{
		return sSourceId;
	}

	public int[] getLineStartArray()
	{
		return aLineStarts;
	}

	/** each function innermost first, the module body last */
	public Vector getSourceFunctionVector()
	{
		return aSourceFunctions;
	}

	/** the offset of each line's start, then one entry one past the end of the source */
	public static int[] createLineStartArray( String sSrc )
	{
		int nLines = 1;
		for( int i = 0; i < sSrc.length(); i++ )
			if( sSrc.charAt( i ) == '\n' )
				nLines++;
		// Slot 0 keeps its default 0 as the first line's start; for example "a\nbc" has two lines
		// and gives [0, 2, 5], and an empty source gives [0, 1].
		int[] aStarts = new int[ nLines + 1 ];
		for( int i = 0, k = 1; i < sSrc.length(); i++ )
			if( sSrc.charAt( i ) == '\n' )
				aStarts[ k++ ] = i + 1;
		aStarts[ nLines ] = sSrc.length() + 1;
		return aStarts;
	}

	/** the offset of a 1-based line and a 0-based column, given the line starts */
	public static int getPos( int[] aLineStarts, int nLine, int nColumn )
	{
		return aLineStarts[ Math.max( 0, Math.min( nLine, aLineStarts.length ) - 1 ) ] + Math.max( nColumn, 0 );
	}
}
