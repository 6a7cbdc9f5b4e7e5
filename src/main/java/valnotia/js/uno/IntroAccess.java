package valnotia.js.uno;

/** What the bridge reports of one object; an index is the position in these lists. */
public interface IntroAccess
{
	/**
	 * getPropertyTypes has one entry per name here, in the same order.
	 */
	String[] getPropertyNames();

	/** the AtomUnion type of each property */
	int[] getPropertyTypes();

	String[] getMethodNames();

	/** the object answers names (GetObject) */
	boolean isNameAccess();

	/** the object answers indexes (GetObject_Index) */
	boolean isIndexAccess();
}
