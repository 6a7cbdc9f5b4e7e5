/*
 * Drives a RootTaskManager end to end: compiling, running, invoking, errors, stopping, the object
 * model, Java access and arrays. The test itself is the TaskDoneHandler. Each completion callback
 * pushes a record onto a queue, and the test reads it back with a timeout. A RunTime is installed
 * on the root object before each test. The test treats callback type 2 as success, 4 as a parse
 * error and 5 as a runtime error.
 */
package valnotia.js.ip;

import static org.junit.Assert.*;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import valnotia.js.base.GlobalResManager;
import valnotia.js.base.Identifier;
import valnotia.js.base.JSException;
import valnotia.js.base.ParserException;
import valnotia.js.comp.CodeGenerator;
import valnotia.js.ne.ArrayClass;
import valnotia.js.ne.RunTime;
import valnotia.memory.AtomUnion;
import valnotia.memory.UnionAccess;
import valnotia.resource.Task;
import valnotia.resource.TaskManager;
import valnotia.resource.TaskThread;

public class RootTaskManagerTest implements TaskDoneHandler
{
	RootTaskManager m = new RootTaskManager( GlobalResManager.getGlobalResource(), new CodeGenerator() );
	TaskManager tm = m.getResource().getTaskManager();
	BaseObj root = new BaseObj( m );
	LinkedBlockingQueue<Object[]> aDone = new LinkedBlockingQueue<>();
	int nInit, nRegistered;

	{
		m.setRootObj( root );
		new RunTime( root, m );
	}

	/**
	 * Each record holds the type, the return value, the task id, the exception and the interpreter
	 * current at callback time.
	 */
	public void taskDoneCallback( int iType, Object pRet, int nId, Throwable e )	{ aDone.add( new Object[] { iType, pRet, nId, e, m.getCurIp() } ); }
	public void taskInitCallback()						{ nInit++; }
	public void taskRegister( int nId, Task aTask )		{ nRegistered++; }

	/**
	 * Waits up to five seconds and returns null if no task reported by then.
	 */
	Object[] done() throws Exception
	{
		return aDone.poll( 5, TimeUnit.SECONDS );
	}

	Object run( String sSource ) throws Exception
	{
		m.startCompileAndRunTask( "m", sSource, 0, this, 1 );
		Object[] aRet = done();
		// The exception text serves as the failure message, so a broken script shows its error.
		assertEquals( aRet[3] == null ? "" : aRet[3].toString(), 2, aRet[0] );
		return aRet[1];
	}

	@Test
	public void testCompileAndRun() throws Exception
	{
		assertEquals( "42", run( "var a = 2; a * 21" ) );
		assertEquals( 1, nInit );
		assertEquals( 1, nRegistered );
		// The declared global lands on the root object as the number 2.0.
		assertEquals( 2.0, root.get( "a", root ) );
	}

	@Test
	public void testErrors() throws Exception
	{
		m.startCompileAndRunTask( "m", "var x = 1;\nvar y = ;", 0, this, 1 );
		Object[] aRet = done();
		assertEquals( 4, aRet[0] );
		ParserException pe = (ParserException)aRet[3];
		// In "var x = 1;\nvar y = ;" the newline is at 10 and the second line starts at 11, so 19
		// is the ';' where an expression was expected.
		assertEquals( 19, pe.getStartPos() );
		assertEquals( "m", pe.getModuleInfo() );
		for( String s : new String[] { "1;\nundefinedFn()", "1;\nthrow 'x'" } )
		{
			m.startCompileAndRunTask( "m", s, 0, this, 1 );
			aRet = done();
			assertEquals( 5, aRet[0] );
			JSException e = (JSException)aRet[3];
			assertEquals( s, ((Module)e.getModuleInfo()).getSource() );
			// '1', ';' and the newline take offsets 0 to 2, so both failing statements start at 3.
			assertEquals( 3, e.getStartPos() );
		}
		// The line starts are 0 and 3 (after the newline at 2), followed by 5, one more than the
		// length 4.
		assertArrayEquals( new int[] { 0, 3, 5 }, Module.createLineStartArray( "ab\nc" ) );
		RootTask t = new RootTask( m, "t", 0, null );
		t.setCompileAndRun( "var y = ;", "m", null, null, -1, false, 0 );
		// Runs the task directly on the test thread; afterwards no RootTaskManager may remain
		// bound to that thread.
		t.run();
		assertNull( RootTaskManager.getRootTaskManagerForThread() );
	}

	@Test
	public void testOrderAndStop() throws Exception
	{
		m.startCompileAndRunTask( "loop", "while(true){}", 0, this, 1 );
		m.startCompileAndRunTask( "after", "var ran = 1", 0, this, 2 );
		Thread.sleep( 300 );
		// The infinite loop is running and gets terminate(). The task with id 2 has not started,
		// so it is ended without running.
		tm.terminateTaskAndDepTasks( m.getFirstTask() );
		Object[] aRet = done(), aRet2 = done();
		// Ids 1 and 2 sum to 3, so each task reported exactly once.
		assertEquals( 3, (int)aRet[2] + (int)aRet2[2] );
		assertNull( ( aRet[2].equals( 1 ) ? aRet : aRet2 )[4] );
		Thread.sleep( 300 );
		assertEquals( "undefined", run( "typeof ran" ) );
		// Only the loop and the typeof script initialized, so the dropped task never started.
		assertEquals( 2, nInit );
	}

	/**
	 * scheduleNotReady stops the TaskThread from ending the task, so the test must call ready
	 * itself. Without that call the task would stay listed and keep its locks. If the thread
	 * already ended it, ready does nothing because the state is at least ENDING.
	 */
	Object task( RootTask t ) throws Exception
	{
		tm.insert( t );
		TaskThread.scheduleNotReady( t );
		tm.ready( t );
		return t.getReturn();
	}

	@Test
	public void testRunAndInvoke() throws Exception
	{
		CodeGenerator cg = new CodeGenerator();
		m.insertModule( cg.genModule( "function f(x, y) { return x + y; }" ) );
		// String plus number concatenates: "a" + 2 gives "a2".
		assertEquals( "a2", task( m.getInvokeTask( "f", null, new Object[] { "a", 2.0 }, 4, this ) ) );
		BaseObj pThis = new BaseObj( m );
		pThis.put( "v", pThis, "t" );
		assertEquals( 3.0, task( m.getRunTask( cg.genModule( "f(1, 2)" ), null, null, 4, this ) ) );
		// The run task binds this to pThis, so this.v reads "t".
		assertEquals( "t", task( m.getRunTask( cg.genModule( "this.v" ), pThis, null, 4, this ) ) );
	}

	@Test
	public void testObjectModel() throws Exception
	{
		final int[] aSet = { -1 };
		BaseObj q = new BaseObj( m )
		{
			protected int queryProperty( Identifier aId )
			{
				// Creates "magic" with value 7 on first lookup; -1 means the name is unknown.
				return aId.getString().equals( "magic" ) ? newProperty( aId, new AtomUnion( 7.0 ) ) : -1;
			}

			public void setValue( IpRef r, UnionAccess v ) throws JSException
			{
				aSet[0] = r.iRefUserData;
				super.setValue( r, v );
			}
		};
		q.bQueryProperty = true;
		root.newRTLObjectProperty( new Identifier( "q" ), new AtomUnion( q ), 0, AtomUnion.OBJECT );
		// Two reads of magic give 7 + 7 = 14, other stays undefined, and q[3] keeps 'x' through
		// setValue.
		assertEquals( "14 undefined x", run( "var v = 1; q[3] = 'x'; q.magic + q.magic + ' ' + q.other + ' ' + q[3]" ) );
		assertEquals( 1, aSet[0] );
		root.ClrAllDynVars();
		// Clearing dynamic variables removes the script's v but keeps q, which was added as a
		// runtime property.
		assertEquals( "undefined object", run( "typeof v + ' ' + typeof q" ) );
		IpRef r = new IpRef();
		AtomUnion u = new AtomUnion();
		assertTrue( q.getRef( r, new Identifier( "magic" ) ) );
		q.getValue( r, u );
		assertEquals( 7.0, u.getObject() );
		assertFalse( q.getRef( r, new Identifier( "none" ) ) );
	}

	@Test
	public void testJavaAccess() throws Exception
	{
		// Packages reaches Java classes. d.time = 5 goes through the Date setter, and method
		// results join the string as "3" and "ab".
		assertEquals( "3 ab 5", run( "var P = Packages.java; var d = new P.util.Date(0); d.time = 5;"
			+ "P.lang.Math.max(2, 3) + ' ' + new P.lang.StringBuffer('a').append('b').toString() + ' ' + d.time" ) );
		// A wrong argument count and an unknown method both raise errors the script can catch.
		assertEquals( "caught caught", run( "var r = ''; try { Packages.java.lang.Math.max(1) } catch(e) { r = 'caught' }"
			+ "try { Packages.java.lang.Math.nope() } catch(e) { r += ' caught' } r" ) );
		// Assigning the final MAX_VALUE leaves it unchanged, while the public field x of Point
		// takes 5.
		assertEquals( "2147483647 5 2", run( "var I = Packages.java.lang.Integer; I.MAX_VALUE = 0; var p = new Packages.java.awt.Point(1, 2); p.x = 5;"
			+ "I.MAX_VALUE + ' ' + p.x + ' ' + p.y" ) );
		// Naming a class whose static initializer fails still yields an object.
		assertEquals( "object", run( "typeof Packages.valnotia.js.ip.RootTaskManagerTest$Bad" ) );
	}

	@Test
	public void testScriptObjectAsInterface() throws Exception
	{
		// Object literals stand in for Comparator and Runnable. The descending compare gives [c,
		// b, a], and join waits for the thread that sets ran.
		assertEquals( "[c, b, a] 1", run( "var P = Packages.java; var l = new P.util.ArrayList(); l.add('b'); l.add('c'); l.add('a');"
			+ "P.util.Collections.sort(l, {compare: function(x, y) { return x < y ? 1 : x > y ? -1 : 0 }});"
			+ "var t = new P.lang.Thread({run: function() { ran = 1 }}); t.start(); t.join(); l + ' ' + ran" ) );
		// l from the previous run is still defined, so globals persist between runs.
		assertEquals( "[c, b, a]", run( "new Packages.java.util.ArrayList({toArray: function() { return l.toArray() }}).toString()" ) );
		// The wrapper class for an interface is made once and reused.
		assertSame( JavaCallback.getJavaJSWrapperClass( Runnable.class ), JavaCallback.getJavaJSWrapperClass( Runnable.class ) );
	}

	static class Bad
	{
		/**
		 * parseInt gives 0, so the first initialization of the class throws ArithmeticException.
		 */
		static int n = 1 / Integer.parseInt( "0" );
	}

	@Test
	public void testArray() throws Exception
	{
		BaseObj arr = new BaseObj( m );
		arr.setClass( new ArrayClass( m ) );
		AtomUnion u = new AtomUnion();
		for( int i = 0; i < 3; i++ )
		{
			u.setObject( "e" + i );
			// Indexed properties 0 to 2 give the array a length of 3.
			arr.newProperty( i, u );
		}
		root.put( "arr", root, arr );
		assertEquals( "3 e0e1e2", run( "arr.length + ' ' + arr[0] + arr[1] + arr[2]" ) );
	}
}
