/*
 * Runs scripts against component objects: a text document stub and a sequence stub, both defined
 * as properties of the engine's root object. It checks reads, writes and calls of properties and
 * methods, the refusal of construction, and the type rules of objectToUnionAccess.
 */
package valnotia.js.uno;

import static org.junit.Assert.*;

import org.junit.Test;

import valnotia.js.base.Identifier;
import valnotia.js.base.JSException;
import valnotia.js.ip.BaseObj;
import valnotia.memory.AtomUnion;

public class UnoObjectTest
{
	BaseObj root = new BaseObj( null );
	Engine e = new Engine( root );
	TextDocument aDoc = new TextDocument();

	void define( String sName, Object pObj )
	{
		// Adds pObj to the root under sName with the OBJECT type.
		root.newRTLObjectProperty( new Identifier( sName ), new AtomUnion( pObj ), 0, AtomUnion.OBJECT );
	}

	@Test
	public void testComponent() throws Exception
	{
		define( "doc", new StubUnoObject( e.getRootTaskManager(), aDoc ) );
		// Title is read before it is changed, and two inserted paragraphs give a count of 2.
		assertEquals( "Untitled 2", e.run( "var t = doc.Title; doc.Title = 'T'; doc.insertText('a', 1); doc.insertText('b', 1);"
			+ "t + ' ' + doc.ParagraphCount", null, null ) );
		assertEquals( "T", aDoc.getTitle() );
		assertEquals( "a\nb b", e.run( "doc.Text.String + ' ' + doc[1].String", null, null ) );
		assertEquals( "2 ab", e.run( "var p = doc.Paragraphs; p.length + ' ' + p[0] + p[1]", null, null ) );
		// UnoWrapperClass.construct always throws, so new fails in the script.
		assertEquals( "error", e.run( "try { new doc.constructor() } catch(x) { 'error' }", null, null ) );
	}

	@Test
	public void testSequenceTypes() throws Exception
	{
		define( "seq", StubUnoSequence.create( e.getRootTaskManager(), new Object[] { "a", 1.0, "c" } ) );
		assertEquals( "3 a undefined c a--c", e.run( "seq.length + ' ' + seq[0] + ' ' + seq[1] + ' ' + seq[2] + ' ' + seq.join('-')", null, null ) );
		AtomUnion u = new AtomUnion();
		// An expected OBJECT accepts any value, and the value keeps its own type, STRING here.
		UnoWrapperClass.objectToUnionAccess( "x", u, AtomUnion.OBJECT );
		assertEquals( AtomUnion.STRING, u.getType() );
		// A number expected as STRING, and a string expected as NUMBER or BOOLEAN, must each
		// throw.
		for( Object[] aCase : new Object[][] { { 1.0, AtomUnion.STRING }, { "x", AtomUnion.NUMBER }, { "x", AtomUnion.BOOLEAN } } )
			try
			{
				UnoWrapperClass.objectToUnionAccess( aCase[0], u, (Integer)aCase[1] );
				fail();
			}
			catch( JSException x )
			{
			}
	}
}
