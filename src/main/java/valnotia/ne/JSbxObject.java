package valnotia.ne;

import valnotia.js.ip.BaseClass;
import valnotia.js.ip.BaseObj;

/**
 * The Java peer of a native browser object; scripts reach it through its one NeBaseObj.
 */
public class JSbxObject
{
  private long pCppObject;
  private NeBaseObj pWrapper;

  public JSbxObject(long pCppObject) {
    this.pCppObject = pCppObject;
  }

  /** the child object of that name, or null */
  public native JSbxObject GetObject(String aName);

  /** an interpreter object of that name, or null */
  public native BaseObj GetBaseObject(String aName);

  /**
   * Made on first use for the JavaScript of the calling thread, with the class and constructor
   * of its class table.
   */
  public synchronized BaseObj getJSNativeWrapperObj() {
    // The check and the creation run under this object's lock, so every caller gets the same
    // wrapper.
    if (pWrapper == null) {
      JavaScript pJS = JavaScript.GetMyJavaScript();

      // With no JavaScript on this thread, the wrapper is kept without a manager or class.
      pWrapper = new NeBaseObj(pJS == null ? null : pJS.getRootTaskManager(), this);

      if (pJS != null) {
        int nId = pJS.searchClass(getClass());

        // One class entry per peer class, shared by all its peers.
        if (nId == -1)
          nId = pJS.addClass(getClass(), new BaseClass(getClass()));

        pJS.assignClass(pWrapper, nId);
      }
    }

    return pWrapper;
  }
}
