package valnotia.js.ip;

import valnotia.js.base.Identifier;
import valnotia.memory.AtomUnion;

/**
 * A JS value, representing a package.
*/
public class Package extends BaseObj
{
	/** The name of myself in the parent package */
	private String  aName;

	/** The parent Package */
	private Package pParent;

	/** Constructs the (root)package "Packages" */
	public Package( RootTaskManager aRootTaskMgr )
	{
		super( aRootTaskMgr );

		this.bQueryProperty	= true;
		this.aName			= "Packages";
	}

	/** Constructs a subpackage */
	public Package( Package pPackage, String aName )
	{
		super( pPackage.getRootMgr() );

		this.aName		 = aName;
		this.pParent	 = pPackage;
		this.bQueryProperty = true;
	}

	/** queries the property: try to get the subpackage or
	  * try to get the class for this package */
	protected int queryProperty( Identifier aID )
	{
		// The property gets either a Class or a subpackage, never fails.
			/* one of these objects is assigned to the property */
		Object aObj;

		try
		{
			// Tried as a class first; any name that is no loadable class becomes a subpackage.
			String sRealClass = getPackagePath( aID.getString() );

				/* Class? */
			aObj = Class.forName( sRealClass );
		}	/* No: assume subpackage */
		catch( ClassNotFoundException | LinkageError e )
		{
			aObj = new Package( this, aID.getString() );
		}

		return newProperty( aID, new AtomUnion( aObj ) );
	}

	/** gets the package path */
	private String getPackagePath( String sName )
	{
		// The root "Packages" adds no prefix, e.g. lang under java resolving "String" gives
		// "java.lang.String".
		if( pParent == null )
			return sName;
		else
			return pParent.getPackagePath( aName + '.' + sName );
	}

	public String toString()
	{
		return "Package: " + getPackagePath( "" );
	}
};
