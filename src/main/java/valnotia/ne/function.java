package valnotia.ne;

/**
 * A script function held by the browser, such as an event handler.
 */
public class function extends JSbxObject
{
  /**
   * nObject is the native handle that JSbxObject keeps.
   */
  public function(long nObject) {
    super(nObject);
  }
}
