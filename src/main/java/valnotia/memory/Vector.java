/*
 * A java.util.Vector subclass that the task and resource classes use.
 */
package valnotia.memory;

public class Vector extends java.util.Vector
{
	public Vector()
	{
	}

	public Vector( int nSize )
	{
		super( nSize );
	}
}
