package valnotia.ne;

/**
 * Base of the form element peers.
 */
public class AbstractControl extends JSbxObject
{
  /**
   * nObject is the native handle that JSbxObject keeps.
   */
  public AbstractControl(long nObject) {
    super(nObject);
  }
}
