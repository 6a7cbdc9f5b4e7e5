/*
 * Wraps a select form element on a native handle. NeBaseObj calls setoption here when a script
 * assigns to an option slot of this element, so options are addressed by index on one object
 * rather than through separate option objects.
 */
package valnotia.ne;

/**
 * This class represents the javascript <B>select</B> form element.
 *
 */
public class select extends AbstractControl
{
	public select (long nObject)
	{
	    super(nObject);
	}

    /**
     * For emulating some HTMLSelectElement functions we return this,
     * because HTMLSelectElement derives from HTMLOptionsCollection
     */
    public JSbxObject getoptions()
    {
        // Returns the element itself, so options[i] and select[i] resolve through the same object.
        return this;
    }

    public native int getlength();
    public native int getselectedIndex();
    public native void setselectedIndex(int pIndex);
    public native void 	focus();
    public native void blur();

    public native function getOnBlur_Fct();
    public native void setOnBlur_Fct(function aFct);
    public native function getOnChange_Fct();
    public native void setOnChange_Fct(function aFct);
    public native function getOnFocus_Fct();
    public native void setOnFocus_Fct(function aFct);
    
    public native String getonblur();
    public native void 	setonblur(String s);
    public native String getonchange();
    public native void 	setonchange(String s);
    public native String getonfocus();
    public native void 	setonfocus(String s);
    
    /**
     * Index comes first here, while the single-field setters below take the value first and the
     * index last.
     */
    public native void setoption(int nIndex, String aText, String aValue, boolean bDefaultSelected, boolean bSelected);
    
    public native boolean getoptionDefaultSelected(int nIndex);
    public native void setoptionDefaultSelected(boolean bDefaultSelected, int nIndex);
    
    public native boolean getoptionSelected(int nIndex);
    public native void setoptionSelected(boolean bSelected, int nIndex);
    
    public native String getoptionText(int nIndex);
    public native void setoptionText(String aText, int nIndex);
    
    public native void setoptionValue(String aValue, int nIndex);
    public native String getoptionValue(int nIndex);
}
