package valnotia.memory;

/** A typed value that the interpreter and the native objects exchange. */
public interface UnionAccess
{
	/**
	 * The codes are the AtomUnion constants, which UnoWrapperClass compares against.
	 */
	int getType();
	Object getObject();
	/** Takes the type of the value: Boolean, Number, String, else object. */
	void setObject( Object pObj );
	void setVoid();
}
