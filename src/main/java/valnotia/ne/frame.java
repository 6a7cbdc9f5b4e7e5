package valnotia.ne;

/**
 * Script window or frame; frame-valued properties return this same class.
 */
public class frame extends JSbxObject {
public frame(long nObject)
{
	super(nObject);
}

/**
 * Returns the number of frames if you have a JavaScript string like
 * "window.frames.length"
 */
public native int getLength();

	/**
	 * Readable from native code; setName below ignores writes.
	 */
	public native String getName();

	/**
	 * A frame object cannot be renamed 
	 **/

	public void setName(String aName) {
	}

public native JSbxArrayObject getframes();

public native frame getparent();

public native frame gettop();

	public native frame getself();

public native void alert(String aMessage);
public native boolean confirm(String aMessage);
public native String prompt(String aMessage, String aDefault);
public native void close();
public native frame open(String url, String name, String features);
public native document getdocument();

/**
 * The returned ID is the handle clearTimeout expects.
 */
public native int setTimeout(String aStringRepresentation, double dwInterval);
public native void clearTimeout(int nTimeoutId);

	/**
	 * Frames can have onblur and onfocus scripting events
	 * <br>This methods are only interfaces to the native methods doing
	 * the real work
	 */

	public native String getOnBlur();
	public native void setOnBlur(String aEvStr);
	public native String getOnFocus();
	public native void setOnFocus(String aEvStr);

	/**
	 * The _Fct pairs hold handlers as function objects, while the string accessors hold the
	 * handler source.
	 */
	public native function getOnBlur_Fct();
	public native void setOnBlur_Fct(function aFct);
	public native function getOnFocus_Fct();
	public native void setOnFocus_Fct(function aFct);
public native void StopAllJavaScripts();

	// alias for the window property
	public frame getwindow() {
		return getself();
	}
	
}
