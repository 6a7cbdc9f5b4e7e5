package valnotia.ne;

/**
 * The top-level frame of a browser window.
 */
public class window extends frame
{
  public window(long nObject) {
    super(nObject);
  }

  /**
   * Runs natively on this window's handle.
   */
  public native void setopener(frame aOpener);
}
