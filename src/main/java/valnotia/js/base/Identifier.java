/*
 * Immutable property name whose equality and hash code come from the name string alone, so equal
 * names find the same Hashtable entry.
 */
package valnotia.js.base;

/** The name of a property. */
public final class Identifier
{
	private final String sName;

	public Identifier( String sName )
	{
		this.sName = sName;
	}

	public String getString()
	{
		return sName;
	}

	public boolean equals( Object pObj )
	{
		return pObj instanceof Identifier && sName.equals( ((Identifier)pObj).sName );
	}

	public int hashCode()
	{
		return sName.hashCode();
	}

	public String toString()
	{
		return sName;
	}
}
