/*
 * Exercises the debugging Engine on module M. In M, inner doubles its argument and outer returns
 * inner(a) + 1, so outer(3) is 7. The test is the debug listener and queues "break", "running" and
 * "ready" events as text. Calls that may stop at break points run on their own thread while the
 * test inspects and steps. Lines are counted from 1 and columns from 0, so the first statement of
 * inner is at 2:2.
 */
package valnotia.js.uno;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import valnotia.js.ip.BaseObj;

public class EngineTest implements DbgListener
{
	static final String SRC = "function inner(x) {\n  var y = x * 2;\n  return y;\n}\n"
		+ "function outer(a) {\n  var o = {k: a};\n  var r = inner(a);\n  return r + 1;\n}\n";

	Engine e = new Engine( new BaseObj( null ) );
	LinkedBlockingQueue<String> aEvents = new LinkedBlockingQueue<>();

	{
		// Each test starts with the listener registered and M compiled.
		e.addDebuggingListener( this );
		e.compile( "M", SRC );
	}

	@After
	public void tearDown()
	{
		e.removeDebuggingListener();
	}

	public void breaking( BaseObj p, String sMod, int nLine, int nCol, int nEndLine, int nEndCol, String sMsg,
		int nErr, String sLocals, String sStack, String sSrc )
	{
		aEvents.add( "break " + sMod + " " + nLine + ":" + nCol + " " + sMsg );
	}

	public void running( BaseObj p )	{ aEvents.add( "running" ); }
	public void ready()					{ aEvents.add( "ready" ); }

	/**
	 * Skips events other than breaks and returns null if none arrives within five seconds.
	 */
	String nextBreak() throws Exception
	{
		String s;
		while( ( s = aEvents.poll( 5, TimeUnit.SECONDS ) ) != null && !s.startsWith( "break" ) )
			;
		return s;
	}

	Future<Object> invoke( String sName, Object... aArgs )
	{
		// Runs on its own thread, because the call blocks while paused and the test must still
		// drive the debugger.
		return Executors.newSingleThreadExecutor().submit( () -> e.invoke( sName, aArgs ) );
	}

	@Test
	public void testCompile() throws Exception
	{
		assertTrue( e.compile( "N", "function f() { return 1; }" ) );
		// Compiling N again replaces f, so the later call returns 2.
		assertTrue( e.compile( "N", "function f() { return 2; }" ) );
		assertEquals( 2.0, e.invoke( "N.f", new Object[0] ) );
		assertFalse( e.compile( "Bad", "var x = 1;\nvar y = ;" ) );
		// Column 8 of "var y = ;" is the ';'.
		assertTrue( nextBreak().startsWith( "break Bad 2:8 Exception by compile()" ) );
	}

	@Test
	public void testInvokeAndRun() throws Exception
	{
		assertEquals( 7.0, e.invoke( "M.outer", new Object[] { 3.0 } ) );
		assertEquals( 4.0, e.run( "outer(1) + 1", null, null ) );
		e.runAsync( "var done = 5", null, null );
		assertEquals( 5.0, e.run( "done", null, null ) );
		assertTrue( aEvents.contains( "running" ) && aEvents.contains( "ready" ) );
	}

	@Test
	public void testBreakPointsAndQueries() throws Exception
	{
		assertEquals( 2, e.setBreakPoint( "M", 1, true ) );
		assertEquals( -1, e.setBreakPoint( "M", 4, true ) );
		assertEquals( -1, e.setBreakPoint( "M", 11, true ) );
		assertEquals( -1, e.setBreakPoint( "X", 1, true ) );
		Future<Object> f = invoke( "M.outer", 3.0 );
		assertEquals( "break M 2:2 breakpoint", nextBreak() );
		assertEquals( "3", e.eval( "x", (short)0 ) );
		assertEquals( "4", e.eval( "x + 1", (short)0 ) );
		assertEquals( "[M.inner:2, M.outer:7]", Arrays.toString( (String[])e.getStackTrace() ) );
		assertEquals( "M", e.getContextModuleName( (short)1 ) );
		assertEquals( 7, e.getContextStartLine( (short)1 ) );
		assertEquals( 2, e.getContextStartColumn( (short)1 ) );
		// "  var r = inner(a);" starts at column 2 and its ';' sits at 18, so the end column is
		// 19.
		assertEquals( 19, e.getContextEndColumn( (short)1 ) );
		assertTrue( Arrays.asList( (String[])e.getLocalVariables( (short)0 ) ).contains( "x=3" ) );
		assertEquals( "o = [object Object]\n  k = 3", e.dumpVariable( "o", (short)1 ) );
		assertTrue( e.isVariable( "x", (short)0 ) );
		assertFalse( e.isVariable( "nope", (short)0 ) );
		e.setVariable( "x", "5 * 2", (short)0 );
		e.doContinue();
		// x becomes 10, so inner returns 20 and outer returns 21 instead of 7.
		assertEquals( 21.0, f.get() );
		e.setBreakPoint( "M", 2, false );
		assertEquals( 7.0, e.invoke( "M.outer", new Object[] { 3.0 } ) );
		e.setBreakPoint( "M", 2, true );
		e.clearAllBreakPoints( "M" );
		assertEquals( 7.0, e.invoke( "M.outer", new Object[] { 3.0 } ) );
		// nextBreak already took the single break, so any later break would show here.
		assertFalse( aEvents.toString().contains( "break" ) );
	}

	@Test
	public void testSteps() throws Exception
	{
		e.setBreakPoint( "M", 6, true );
		Future<Object> f = invoke( "M.outer", 1.0 );
		assertEquals( "break M 6:2 breakpoint", nextBreak() );
		e.stepOver();
		assertEquals( "break M 7:2 step", nextBreak() );
		e.stepIn();
		assertEquals( "break M 2:2 step", nextBreak() );
		e.stepOut();
		assertEquals( "break M 8:2 step", nextBreak() );
		e.doContinue();
		assertEquals( 3.0, f.get() );
	}

	@Test
	public void testStopAndCancel() throws Exception
	{
		e.runAsync( "var i = 0;\nwhile (true) {\n  i++;\n}", null, null );
		Thread.sleep( 200 );
		e.stop();
		assertTrue( nextBreak().endsWith( " stopped" ) );
		e.cancel();
		// After stop and cancel the loop is gone but its global i remains.
		assertEquals( true, e.run( "i > 0", null, null ) );
		e.runAsync( "while (true) {}", null, null );
		Thread.sleep( 200 );
		// cancel alone also ends a running loop, so the next run proceeds.
		e.cancel();
		assertEquals( 2.0, e.run( "2", null, null ) );
		e.runAsync( "var k = 0; for (;;) { k++; }", null, null );
		Thread.sleep( 200 );
		e.stop();
		assertTrue( nextBreak().endsWith( " stopped" ) );
		e.cancel();
		assertEquals( 3.0, e.run( "3", null, null ) );
	}

	@Test
	public void testNewRootKeepsModules() throws Exception
	{
		e.setRootObj( new BaseObj( null ) );
		// Modules survive a root change, so M.outer is still callable.
		assertEquals( 3.0, e.invoke( "M.outer", new Object[] { 1.0 } ) );
	}

	@Test
	public void testRemoveListener() throws Exception
	{
		e.setBreakPoint( "M", 2, true );
		Future<Object> f = invoke( "M.outer", 1.0 );
		nextBreak();
		e.removeDebuggingListener();
		// Without a listener eval gives null and the paused call resumes to finish.
		assertNull( e.eval( "x", (short)0 ) );
		assertEquals( 3.0, f.get() );
		assertEquals( 3.0, e.invoke( "M.outer", new Object[] { 1.0 } ) );
		assertFalse( aEvents.toString().contains( "break" ) );
	}
}
