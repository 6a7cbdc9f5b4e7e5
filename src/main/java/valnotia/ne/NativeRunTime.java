/*
 * Adds two global constructors, Option and Image, to the base runtime on the root object. Option
 * uses a generic constructor function over OptionData. Image overrides construct, so the window's
 * JavaScript peer creates the image and the script receives that image's wrapper object.
 */
package valnotia.ne;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

import valnotia.js.ip.BaseClass;
import valnotia.js.ip.BaseObj;
import valnotia.js.ip.RTLFunction;
import valnotia.js.ip.RootTaskManager;
import valnotia.js.ne.OptionData;
import valnotia.js.ne.RunTime;

/**
 * The runtime of a browser window: also the constructors Option and Image.
 */
public class NativeRunTime extends RunTime
{
  public NativeRunTime(final JavaScript pJS, BaseObj pRoot, RootTaskManager pMgr) {
    super(pRoot, pMgr);

    BaseClass pOptionClass = new BaseClass(OptionData.class);
    RTLFunction pOption = new RTLFunction(pMgr, 0, pOptionClass);
    pOption.prepareAsCtor(pOptionClass);
    defineObject(pRoot, "Option", pOption);

    // new Image(width, height) is made by the browser
    BaseClass pImageClass = new BaseClass(image.class);
    RTLFunction pImage = new RTLFunction(pMgr, 0, pImageClass) {
      public Scriptable construct(Context cx, Scriptable pScope, Object[] aArgs) {
        // A missing argument counts as 0, and each argument is converted by script number rules
        // and truncated. new Image(10.7) asks for width 10 and height 0.
        image pImg = pJS.CreateImage(aArgs.length > 0 ? (int) Context.toNumber(aArgs[0]) : 0,
                                     aArgs.length > 1 ? (int) Context.toNumber(aArgs[1]) : 0);
        // If the browser returns no image, the script gets null instead of a wrapper.
        return pImg == null ? null : pImg.getJSNativeWrapperObj();
      }
    };
    pImage.prepareAsCtor(pImageClass);
    defineObject(pRoot, "Image", pImage);
  }
}
