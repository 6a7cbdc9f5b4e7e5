package valnotia.ne;

/**
 * Holds no state of its own; all data stays on the native object.
 */
public class plugin extends JSbxObject {
    /**
     * Enforced constructor. 
     * JSNativeWrapperObjs can be created 
     * in C++ or in Java. The JSNativeWrapperRef must not be changed.
     *
     */
    
    public plugin(long nRef)
    {
        super(nRef);
    }
    
}
