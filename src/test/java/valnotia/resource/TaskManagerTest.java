/*
 * Tests TaskManager scheduling with a Task subclass T that counts its run, ready and terminate
 * calls and blocks inside run on a latch. Each test inserts tasks and sleeps so they can start,
 * then checks the counters. The checks cover four cases: previous tasks and exclusive Resource
 * locks hold tasks back, ready reaches a task once, and terminating a task's dependents readies
 * them without running them.
 */
package valnotia.resource;

import static org.junit.Assert.*;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class TaskManagerTest
{
	static class T extends Task
	{
		/**
		 * run waits on aGo until the test counts it down, and terminate also counts it down so a
		 * terminated task's run can return.
		 */
		CountDownLatch aGo = new CountDownLatch( 1 );
		volatile int nRun, nReady, nTerm;
		Resource pLock;

		T( Task pPrev, Resource pLock )
		{
			super( "t", null, 0 );
			if( pPrev != null )
				setPreviousTasks( new Task[] { pPrev } );
			this.pLock = pLock;
		}

		public void run() throws ResourceLockException
		{
			if( pLock != null )
				getResources().lockExclusive( pLock );
			nRun++;
			try { aGo.await(); } catch( InterruptedException e ) {}
		}

		public void ready()		{ nReady++; }
		public void terminate()	{ nTerm++; aGo.countDown(); }
	}

	TaskManager m = new TaskManager();

	@Test
	public void testPreviousTasksAndLocks() throws Exception
	{
		Resource r = new Resource( m );
		T a = new T( null, r ), b = new T( a, null ), c = new T( null, r );
		m.insert( a );
		m.insert( b );
		m.insert( c );
		// a and c both lock r exclusively, so only one of them may be inside run, while b must
		// wait for its previous task a.
		Thread.sleep( 200 );
		assertEquals( 1, a.nRun + c.nRun );
		assertEquals( 0, b.nRun );
		a.aGo.countDown();
		b.aGo.countDown();
		c.aGo.countDown();
		Thread.sleep( 200 );
		assertEquals( 3, a.nRun + b.nRun + c.nRun );
		assertEquals( 3, a.nReady + b.nReady + c.nReady );
	}

	@Test
	public void testScheduleNotReadyLeavesReadyOnceToCaller() throws Exception
	{
		T a = new T( null, null );
		m.insert( a );
		new Thread( () -> { try { Thread.sleep( 100 ); } catch( InterruptedException e ) {} a.aGo.countDown(); } ).start();
		TaskThread.scheduleNotReady( a );
		Thread.sleep( 100 );
		assertEquals( 0, a.nReady );
		// Two ready calls must give one nReady, so a second ready for the same task is expected to
		// have no effect.
		m.ready( a );
		m.ready( a );
		assertEquals( 1, a.nReady );
	}

	@Test
	public void testTerminate() throws Exception
	{
		T a = new T( null, null ), b = new T( a, null ), c = new T( b, null );
		m.insert( a );
		m.insert( b );
		m.insert( c );
		Thread.sleep( 100 );
		m.terminateDependendTasks( a );
		assertEquals( 0, a.nTerm );
		assertEquals( 0, b.nRun + c.nRun + b.nTerm + c.nTerm );
		assertEquals( 2, b.nReady + c.nReady );
		m.terminateTaskAndDepTasks( a );
		Thread.sleep( 100 );
		assertEquals( 1, a.nTerm );
		assertEquals( 1, a.nReady );
	}
}
