/*
 * Implements a script object with three stores: named properties in a Vector with a name-to-index
 * table so an IpRef can address them by index, integer-keyed elements, and the members of its Java
 * class data through a BaseClass. Rhino reads and writes through the Scriptable get and put, the
 * interpreter through getRef, getValue and setValue with AtomUnion values. The static toScript,
 * toJava and toUnion convert between Java and script values: numbers become Double and other Java
 * objects are wrapped in BaseObjs.
 */
package valnotia.js.ip;

import java.util.Hashtable;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

import valnotia.js.base.Identifier;
import valnotia.js.base.JSException;
import valnotia.memory.AtomUnion;
import valnotia.memory.UnionAccess;
import valnotia.memory.Vector;
import valnotia.ne.JSbxObject;

/** A script object with its own property table, a BaseClass and optional class data. */
public class BaseObj implements Scriptable
{
	/** unknown names are asked of queryProperty */
	public boolean bQueryProperty;

	/** unknown elements are asked of getCppIndexValue */
	public boolean bJSbxArrayObject;

	/**
	 * The manager whose root serves as default parent scope; passed on to every value this object
	 * wraps.
	 */
	private RootTaskManager	pRootMgr;
	private Object			pClassData;
	private BaseClass		pClass;
	private CtorAccess		pCtor;
	private Scriptable		pPrototype;
	private Scriptable		pParent;

	/** the properties by index; a deleted one leaves null */
	private Vector		aProps = new Vector();
	/**
	 * Name to index in aProps; deleting leaves a null slot, so the indexes of the remaining
	 * properties, and any IpRef holding them, stay valid.
	 */
	private Hashtable	aPropIndex = new Hashtable();
	private Hashtable	aElements = new Hashtable();

	private static class Property
	{
		String	sName;
		Object	pValue;
		/**
		 * True for runtime properties, which ClrAllDynVars keeps.
		 */
		boolean	bRTL;
	}

	public BaseObj( RootTaskManager pRootMgr )
	{
		this.pRootMgr = pRootMgr;
	}

	public RootTaskManager getRootMgr()				{ return pRootMgr; }
	public Object getClassData()					{ return pClassData; }
	public void setClassData( Object pClassData )	{ this.pClassData = pClassData; }
	public void setClass( BaseClass pClass )		{ this.pClass = pClass; }
	public void setCtor( CtorAccess pCtor )			{ this.pCtor = pCtor; }

	public void enableQueryProperty()
	{
		bQueryProperty = true;
	}

	/** a dynamic property, dropped by ClrAllDynVars */
	public int newProperty( Identifier aId, AtomUnion aValue )
	{
		return addProperty( aId.getString(), toScript( aValue, pRootMgr ), false );
	}

	public int newProperty( int nIndex, AtomUnion aValue )
	{
		// Elements are stored apart from named properties; the index itself is returned.
		aElements.put( Integer.valueOf( nIndex ), toScript( aValue, pRootMgr ) );
		return nIndex;
	}

	/** a runtime property, kept by ClrAllDynVars; attributes and type are those of a plain property */
	public int newRTLObjectProperty( Identifier aId, AtomUnion aValue, int iAttrs, int iType )
	{
		return addProperty( aId.getString(), toScript( aValue, pRootMgr ), true );
	}

	private synchronized int addProperty( String sName, Object pValue, boolean bRTL )
	{
		Property aProp = new Property();
		aProp.sName = sName;
		aProp.pValue = pValue;
		aProp.bRTL = bRTL;
		// Redefining a name replaces the Property in its slot: the index stays, and bRTL becomes
		// that of the new definition.
		Integer aIndex = (Integer)aPropIndex.get( sName );
		if( aIndex != null )
		{
			aProps.setElementAt( aProp, aIndex.intValue() );
			return aIndex.intValue();
		}
		// A new name is appended, so the third distinct name gets index 2.
		aPropIndex.put( sName, Integer.valueOf( aProps.size() ) );
		aProps.addElement( aProp );
		return aProps.size() - 1;
	}

	private synchronized Property findProperty( String sName )
	{
		Integer aIndex = (Integer)aPropIndex.get( sName );
		return aIndex == null ? null : (Property)aProps.elementAt( aIndex.intValue() );
	}

	/** drops every property that scripts made */
	public synchronized void ClrAllDynVars()
	{
		for( int i = 0; i < aProps.size(); i++ )
		{
			Property aProp = (Property)aProps.elementAt( i );
			if( aProp != null && !aProp.bRTL )
			{
				aProps.setElementAt( null, i );
				aPropIndex.remove( aProp.sName );
			}
		}
	}

	public String getPropWithClassInHistory( int nIndex )
	{
		// An index out of range or of a deleted property yields null.
		Property aProp = nIndex >= 0 && nIndex < aProps.size() ? (Property)aProps.elementAt( nIndex ) : null;
		return aProp == null ? null : aProp.sName;
	}

	/** the index of a new property for the name, or -1 */
	protected int queryProperty( Identifier aId )
	{
		// The base class never creates one; a subclass can override this to make a property on
		// demand.
		return -1;
	}

	protected void getCppIndexValue( int nIndex, UnionAccess aValue )
	{
	}

	/**
	 * Sets iRefUserData 0 with an aProps index for an own property, or 2 with the name for a class
	 * member; 1 marks elements and is set only by put(int). For a class member iRefIndex keeps
	 * whatever the IpRef held, and that decides the result.
	 */
	public boolean getRef( IpRef aRef, Identifier aId )
	{
		String sName = aId.getString();
		aRef.iRefUserData = 0;
		Integer aIndex = (Integer)aPropIndex.get( sName );
		if( aIndex != null )
			aRef.iRefIndex = aIndex.intValue();
		else if( pClass != null && pClass.has( this, sName ) )
		{
			aRef.iRefUserData = 2;
			aRef.sRefName = sName;
		}
		else
			aRef.iRefIndex = bQueryProperty ? queryProperty( aId ) : -1;
		return aRef.iRefIndex >= 0;
	}

	public void getValue( IpRef aRef, AtomUnion aValue ) throws JSException
	{
		Object pValue;
		try
		{
			// A RuntimeException, such as one from a Java getter, becomes JSException error 4.
			pValue = aRef.iRefUserData == 1 ? get( aRef.iRefIndex, this )
				: aRef.iRefUserData == 2 ? pClass.get( this, aRef.sRefName )
				: ((Property)aProps.elementAt( aRef.iRefIndex )).pValue;
		}
		catch( RuntimeException e )
		{
			throw new JSException( 4, "Error", e.toString(), null, null, 0, 0 );
		}
		toUnion( pValue, aValue );
	}

	public void setValue( IpRef aRef, UnionAccess pValue ) throws JSException
	{
		Object pScriptValue = toScript( pValue, pRootMgr );
		if( aRef.iRefUserData == 1 )
			aElements.put( Integer.valueOf( aRef.iRefIndex ), pScriptValue );
		else if( aRef.iRefUserData == 2 )
			pClass.put( this, aRef.sRefName, pScriptValue );
		else
			((Property)aProps.elementAt( aRef.iRefIndex )).pValue = pScriptValue;
	}

	public String getClassName()
	{
		return pClass != null ? pClass.getClassName() : "Object";
	}

	public Object get( String sName, Scriptable pStart )
	{
		// Lookup order is own property, class member, constructor, then queryProperty; an own
		// property shadows a class member of the same name.
		Property aProp = findProperty( sName );
		if( aProp != null )
			return aProp.pValue;
		if( pClass != null && pClass.has( this, sName ) )
			return pClass.get( this, sName );
		if( pCtor != null && sName.equals( "constructor" ) )
			return pCtor;
		if( bQueryProperty )
		{
			int nIndex = queryProperty( new Identifier( sName ) );
			if( nIndex >= 0 )
				return ((Property)aProps.elementAt( nIndex )).pValue;
		}
		return NOT_FOUND;
	}

	public Object get( int nIndex, Scriptable pStart )
	{
		// A missing element is asked of getCppIndexValue only when bJSbxArrayObject is set; an
		// element that is or yields Undefined reads as NOT_FOUND.
		Object pValue = aElements.get( Integer.valueOf( nIndex ) );
		if( pValue == null && bJSbxArrayObject )
		{
			AtomUnion aValue = new AtomUnion();
			getCppIndexValue( nIndex, aValue );
			pValue = toScript( aValue, pRootMgr );
		}
		return pValue == null || pValue instanceof Undefined ? NOT_FOUND : pValue;
	}

	public boolean has( String sName, Scriptable pStart )
	{
		// Goes through get, so for a class property this runs its Java getter.
		return get( sName, pStart ) != NOT_FOUND;
	}

	public boolean has( int nIndex, Scriptable pStart )
	{
		return get( nIndex, pStart ) != NOT_FOUND;
	}

	public void put( String sName, Scriptable pStart, Object pValue )
	{
		// An existing own property is updated; otherwise the class takes the value if it knows the
		// name, and only then is a new dynamic property added.
		Property aProp = findProperty( sName );
		if( aProp != null )
			aProp.pValue = pValue;
		else if( pClass == null || !pClass.put( this, sName, pValue ) )
			addProperty( sName, pValue, false );
	}

	/** goes through setValue, which sees iRefUserData 1 */
	public void put( int nIndex, Scriptable pStart, Object pValue )
	{
		IpRef aRef = new IpRef();
		aRef.iRefIndex = nIndex;
		aRef.iRefUserData = 1;
		AtomUnion aValue = new AtomUnion();
		// The value passes through toUnion here and toScript in setValue, so other number types
		// come back as Double and character sequences as String.
		toUnion( pValue, aValue );
		try
		{
			setValue( aRef, aValue );
		}
		catch( JSException e )
		{
			throw Context.reportRuntimeError( e.getMessage() );
		}
	}

	public synchronized void delete( String sName )
	{
		// The slot stays null so later indexes keep their place; adding the name again appends a
		// new slot.
		Integer aIndex = (Integer)aPropIndex.remove( sName );
		if( aIndex != null )
			aProps.setElementAt( null, aIndex.intValue() );
	}

	public void delete( int nIndex )
	{
		aElements.remove( Integer.valueOf( nIndex ) );
	}

	/**
	 * An own prototype wins; else the class's, which the base BaseClass gives as null.
	 */
	public Scriptable getPrototype()					{ return pPrototype != null || pClass == null ? pPrototype : pClass.getPrototype( this ); }
	public void setPrototype( Scriptable pPrototype )	{ this.pPrototype = pPrototype; }
	public void setParentScope( Scriptable pParent )	{ this.pParent = pParent; }

	/** the manager's root, which has none */
	public Scriptable getParentScope()
	{
		// An explicit parent wins; the root and objects without a manager return it even when
		// null, and all others default to the manager's root.
		if( pParent != null || pRootMgr == null || pRootMgr.getRootObj() == this )
			return pParent;
		return pRootMgr.getRootObj();
	}

	public synchronized Object[] getIds()
	{
		// Live property names in index order, then element keys as Integers.
		Vector aIds = new Vector();
		for( int i = 0; i < aProps.size(); i++ )
			if( aProps.elementAt( i ) != null )
				aIds.addElement( ((Property)aProps.elementAt( i )).sName );
		aIds.addAll( aElements.keySet() );
		return aIds.toArray();
	}

	public Object getDefaultValue( Class aHint )
	{
		// The hint is ignored: the class data's toString, else [object ClassName].
		return pClassData != null ? pClassData.toString() : "[object " + getClassName() + "]";
	}

	public boolean hasInstance( Scriptable pInstance )
	{
		return false;
	}

	/** a Java value as a script value */
	public static Object toScript( Object pObj, RootTaskManager pMgr )
	{
		// Values already in script form pass unchanged; any Number becomes Double, so Integer 7
		// gives 7.0, and a Character becomes a one-character String.
		if( pObj == null || pObj instanceof String || pObj instanceof Boolean || pObj instanceof Scriptable )
			return pObj;
		if( pObj instanceof Number )
			return Double.valueOf( ((Number)pObj).doubleValue() );
		if( pObj instanceof Character )
			return pObj.toString();
		if( pObj instanceof JavaJSWrapper )
			return ((JavaJSWrapper)pObj).pObj;
		if( pObj instanceof JSbxObject )
			return ((JSbxObject)pObj).getJSNativeWrapperObj();
		if( pObj instanceof Class )
		{
			// A Class becomes a constructor function built on the instance table, whose own class
			// is the static table, so static members read as properties of the constructor.
			BaseClass pClass = BaseClass.forClass( (Class)pObj, false );
			RTLFunction pCtor = new RTLFunction( pMgr, 0, pClass );
			pCtor.prepareAsCtor( pClass );
			pCtor.setClass( BaseClass.forClass( (Class)pObj, true ) );
			return pCtor;
		}
		// Each call makes a new wrapper, so one Java object converted twice gives two distinct
		// BaseObjs.
		BaseObj pWrapper = new BaseObj( pMgr );
		pWrapper.setClassData( pObj );
		pWrapper.setClass( BaseClass.forClass( pObj.getClass(), false ) );
		return pWrapper;
	}

	public static Object toScript( UnionAccess aValue, RootTaskManager pMgr )
	{
		return aValue.getType() == AtomUnion.VOID ? Undefined.instance : toScript( aValue.getObject(), pMgr );
	}

	/** a script value as a Java value: null, String, Double, Boolean or a script object */
	public static Object toJava( Object pValue )
	{
		// Rhino wrappers are unwrapped, character sequences become String and numbers Double;
		// Undefined and NOT_FOUND become null.
		if( pValue instanceof Undefined || pValue == NOT_FOUND )
			return null;
		if( pValue instanceof Wrapper )
			return ((Wrapper)pValue).unwrap();
		if( pValue instanceof CharSequence )
			return pValue.toString();
		if( pValue instanceof Number )
			return Double.valueOf( ((Number)pValue).doubleValue() );
		return pValue;
	}

	public static void toUnion( Object pValue, UnionAccess aValue )
	{
		if( pValue instanceof Undefined || pValue == NOT_FOUND )
			aValue.setVoid();
		else
			aValue.setObject( toJava( pValue ) );
	}
}
