/*
 * Wraps an image element on a native handle. Attributes are read as strings, load state as a
 * boolean, and each event handler has two forms: its source text and a function object.
 */
package valnotia.ne;

public class image extends JSbxObject {
    /**
     * Enforced constructor. 
     * JSNativeWrapperObjs can be created 
     * in C++ or in Java. The JSNativeWrapperRef must not be changed.
     *
     */
    
    public image(long nRef)
    {
        // The handle is passed unchanged to JSbxObject and identifies the native image.
        super(nRef);
    }
    
    public native String getborder();
    public native boolean getcomplete();
    public native String getheight();
    public native String gethspace();
    public native String getlowsrc();
    public native void setlowsrc(String aNewValue);
    public native String getname();
    public native String getprototype();
    public native String getsrc();
    public native void setsrc(String aNewValue);
    public native String getvspace();
    public native String getwidth();
    
    /**
     * These handler accessors take and return the handler as source text.
     */
    public native String getonabort();
    public native void setonabort(String aEvStr);
    public native String getonerror();
    public native void setonerror(String aEvStr);
    public native String getonload();
    public native void setonload(String aEvStr);

	  /**
	   * These take and return the handler as a function object.
	   */
	  public native function getOnAbort_Fct();
	  public native void setOnAbort_Fct(function aFct);
	  public native function getOnError_Fct();
	  public native void setOnError_Fct(function aFct);
  	public native function getOnLoad_Fct();
  	public native void setOnLoad_Fct(function aFct);

}
