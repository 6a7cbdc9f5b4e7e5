package valnotia.ne;

/**
 * Script MIME type entry from the navigator's mimeTypes list.
 */
public class mimeType extends JSbxObject {
    /**
     * Enforced constructor. 
     * JSNativeWrapperObjs can be created 
     * in C++ or in Java. The JSNativeWrapperRef must not be changed.
     *
     */
    
    public mimeType(long nRef)
    {
        super(nRef);
    }

public native String gettype();    
public native String getdescription();        
public native String getsuffixes();
/**
 * Links back to the plugin that handles this type.
 */
public native plugin getenabledPlugin();
}
