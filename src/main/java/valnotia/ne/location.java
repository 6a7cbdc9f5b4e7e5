package valnotia.ne;

/**
 * The location of a document.
 */
public class location extends JSbxObject
{
  /**
   * nObject is the native handle that JSbxObject keeps.
   */
  public location(long nObject) {
    super(nObject);
  }
}
