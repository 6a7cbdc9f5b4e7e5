/*
 * ResourceList throws it when a wait for an exclusive lock is interrupted.
 */
package valnotia.resource;

public class ResourceLockException extends Exception
{
	public ResourceLockException( String sMsg )
	{
		super( sMsg );
	}
}
