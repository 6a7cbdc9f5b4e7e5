/*
 * Wraps the document of the host page on a native handle. Every method except the constructor is
 * native and covers link and page colors, element collections returned as JSbxArrayObject, cookie,
 * title and URL strings, and the clear, open, write and close output calls.
 */
package valnotia.ne;

public class document extends JSbxObject
{
/**
 * JavaScript document object.
 * The accessors are implemented natively.
 */
    public document(long nObject)
    {
        // The handle is kept by JSbxObject, where the native methods below find their object.
        super(nObject);
    }

  	public native String getalinkColor();
  	public native void   setalinkColor(String aNewValue);
  	public native String getlinkColor();
  	public native void   setlinkColor(String aNewValue);
  	public native String getbgColor();
  	public native void   setbgColor(String aNewValue);
  	public native String getfgColor();
  	public native void   setfgColor(String aNewValue);
  	public native String getvlinkColor();
  	public native void   setvlinkColor(String aNewValue);

  	/**
  	 * These collections are also native wrappers, so NeBaseObj resolves their elements by name or
  	 * index.
  	 */
  	public native JSbxArrayObject  getanchors();
  	public native JSbxArrayObject  getforms();
  	public native JSbxArrayObject  getlinks();
                       
  	public native JSbxArrayObject  getapplets();
  	public native JSbxArrayObject  getimages();
  	public native JSbxArrayObject  getembeds();
                       
  	public native JSbxArrayObject  getlayers();

  	public native String getcookie();
  	public native void setcookie(String aCookie);
  	public native String getlastModified();
  	public native String getreferrer();
  	public native String gettitle();

  	public native String getURL();
  	public native location  getlocation();
  	public native String getdomain();

  
  	public native void clear();
  	public native void close();
  	/**
  	 * Returns a wrapper object for the opened output, typed as JSbxObject.
  	 */
  	public native JSbxObject open(String aContent);
  	public native void write(String aContent);
  	public native void writeln(String aContent);
}
