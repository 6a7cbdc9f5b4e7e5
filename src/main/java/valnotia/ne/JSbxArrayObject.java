package valnotia.ne;

/**
 * A native collection (forms, images, ...): elements by index and by name.
 */
public class JSbxArrayObject extends JSbxObject
{
  public JSbxArrayObject(long nObject) {
    super(nObject);
  }

  /**
   * Both lookups run natively on the handle that JSbxObject keeps.
   */
  public native JSbxObject getElement(int nIndex);
  public native JSbxObject getElement_String(String aName);
}
