/*
 * Builds, by reflection, member tables for one Java class: property getters and setters, methods
 * grouped by name with their overloads, and public fields, taking either only the static members
 * or only the instance ones. forClass caches one table per class and kind. Script reads, writes,
 * calls and constructions go through get, put, invoke and construct, which end in call; call picks
 * the first candidate whose arity matches and whose arguments convert.
 */
package valnotia.js.ip;

import java.beans.Introspector;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Hashtable;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

import valnotia.memory.Vector;

/** The class of a BaseObj: by reflection, the public members of a Java class
  * (the statics, or those of an instance, which is the object's class data). */
public class BaseClass
{
	/**
	 * Keyed by the Class for instance tables and by a one-element List holding it for static
	 * tables, so both kinds of one class coexist.
	 */
	private static final Hashtable aClasses = new Hashtable();

	/** marks an argument that does not convert */
	static final Object NO = new Object();

	private Class		aJavaClass;
	private boolean		bStatic;
	/**
	 * Property name to a getX method with no parameters and a non-void result.
	 */
	private Hashtable	aGetters = new Hashtable();
	private Hashtable	aSetters = new Hashtable();
	/**
	 * Method name to a Vector of every method with that name, getters and setters included, so
	 * overloads are tried in turn.
	 */
	private Hashtable	aMethods = new Hashtable();
	private Hashtable	aFields = new Hashtable();

	public BaseClass( Class aJavaClass )
	{
		this( aJavaClass, false );
	}

	BaseClass( Class aJavaClass, boolean bStatic )
	{
		this.aJavaClass = aJavaClass;
		this.bStatic = bStatic;
		Method[] aAll = aJavaClass == null ? new Method[0] : aJavaClass.getMethods();
		for( int i = 0; i < aAll.length; i++ )
		{
			Method m = aAll[i];
			// Skips Object's own methods and those whose staticness differs from the kind of table
			// being built.
			if( m.getDeclaringClass() == Object.class || Modifier.isStatic( m.getModifiers() ) != bStatic )
				continue;
			try
			{
				m.setAccessible( true );
			}
			catch( RuntimeException e )
			{
			}
			String sName = m.getName();
			// The text after a three-letter prefix, decapitalized: getFontSize gives fontSize,
			// while getURL keeps URL; names of three characters or fewer give none.
			String sProp = sName.length() > 3 ? Introspector.decapitalize( sName.substring( 3 ) ) : null;
			if( sProp != null && sName.startsWith( "get" ) && m.getParameterCount() == 0 && m.getReturnType() != Void.TYPE )
				aGetters.put( sProp, m );
			else if( sProp != null && sName.startsWith( "set" ) && m.getParameterCount() == 1 )
				aSetters.put( sProp, m );
			// Every method is also listed under its own name, so getFontSize stays callable as a
			// method besides the fontSize property.
			Vector aSame = (Vector)aMethods.get( sName );
			if( aSame == null )
				aMethods.put( sName, aSame = new Vector() );
			aSame.addElement( m );
		}
		Field[] aPublic = aJavaClass == null ? new Field[0] : aJavaClass.getFields();
		for( int i = 0; i < aPublic.length; i++ )
			if( Modifier.isStatic( aPublic[i].getModifiers() ) == bStatic )
				aFields.put( aPublic[i].getName(), aPublic[i] );
	}

	/** the class of the instances (or of the statics) of a Java class */
	static BaseClass forClass( Class aJavaClass, boolean bStatic )
	{
		synchronized( aClasses )
		{
			Object aKey = bStatic ? (Object)java.util.List.of( aJavaClass ) : aJavaClass;
			BaseClass pClass = (BaseClass)aClasses.get( aKey );
			if( pClass == null )
				aClasses.put( aKey, pClass = new BaseClass( aJavaClass, bStatic ) );
			return pClass;
		}
	}

	public String getClassName()
	{
		return aJavaClass == null ? "Object" : aJavaClass.getSimpleName();
	}

	public boolean has( BaseObj pObj, String sName )
	{
		// Setters are not consulted, so a property with only a setter is not reported as a member.
		return aGetters.containsKey( sName ) || aMethods.containsKey( sName ) || aFields.containsKey( sName );
	}

	/** a property's value or a method, for pObj; NOT_FOUND if the class has no such member */
	public Object get( BaseObj pObj, String sName )
	{
		// A getter wins over a method or field of the same name and is called on each read.
		Method m = (Method)aGetters.get( sName );
		if( m != null )
			return call( pObj, new Object[] { m }, new Object[0] );
		if( aMethods.containsKey( sName ) )
			return newMethod( pObj, sName );
		Field f = (Field)aFields.get( sName );
		try
		{
			// Instance fields are read from the class data, static ones with a null receiver.
			return f == null ? Scriptable.NOT_FOUND : BaseObj.toScript( f.get( bStatic ? null : pObj.getClassData() ), pObj.getRootMgr() );
		}
		catch( IllegalAccessException e )
		{
			throw Context.throwAsScriptRuntimeEx( e );
		}
	}

	/** sets a property; false if the class has no such member (a read-only one ignores the value) */
	public boolean put( BaseObj pObj, String sName, Object pValue )
	{
		Field f = (Field)aFields.get( sName );
		// The setter is used only when a getter for the property exists too; otherwise a non-final
		// field is set, and a final one is left unchanged.
		if( aGetters.containsKey( sName ) && aSetters.containsKey( sName ) )
			call( pObj, new Object[] { aSetters.get( sName ) }, new Object[] { pValue } );
		else if( f != null && !Modifier.isFinal( f.getModifiers() ) )
			try
			{
				f.set( bStatic ? null : pObj.getClassData(), convert( pValue, f.getType(), true ) );
			}
			catch( IllegalAccessException | IllegalArgumentException e )
			{
				throw Context.throwAsScriptRuntimeEx( e );
			}
		// True for any known member, read-only ones included, so BaseObj.put stores no own
		// property over them.
		return has( pObj, sName );
	}

	/** the prototype of an object of this class that has none of its own */
	public Scriptable getPrototype( BaseObj pObj )
	{
		return null;
	}

	/** the method sName of pObj as a script function */
	protected RTLFunction newMethod( BaseObj pObj, String sName )
	{
		return new RTLFunction( pObj, this, sName );
	}

	public Object invoke( BaseObj pObj, String sName, Object[] aArgs )
	{
		Vector aSame = (Vector)aMethods.get( sName );
		if( aSame == null )
			throw Context.reportRuntimeError( getClassName() + " has no method " + sName );
		return call( pObj, aSame.toArray(), aArgs );
	}

	/** a new object of this class made by a constructor of the Java class */
	public Scriptable construct( RootTaskManager pMgr, Object[] aArgs )
	{
		if( aJavaClass == null )
			throw Context.reportRuntimeError( getClassName() + " is not a constructor" );
		// A new BaseObj with the same manager receives the created instance as class data and is
		// returned by call.
		return (Scriptable)call( new BaseObj( pMgr ), aJavaClass.getConstructors(), aArgs );
	}

	/** calls the first of the methods or constructors that takes the arguments */
	private Object call( BaseObj pObj, Object[] aCands, Object[] aArgs )
	{
		// Pass 0 converts strictly, pass 1 loosely: with overloads f(int) and f(String), 2.0 picks
		// f(int), and an f(String) alone takes 2.0 only in pass 1, as "2".
		for( int iPass = 0; iPass < 2; iPass++ )
			for( int i = 0; i < aCands.length; i++ )
			{
				Executable m = (Executable)aCands[i];
				Class[] aTypes = m.getParameterTypes();
				// Candidates with another parameter count are skipped.
				if( aTypes.length != aArgs.length )
					continue;
				Object[] aJava = new Object[ aArgs.length ];
				for( int k = 0; k < aArgs.length && aJava != null; k++ )
					if( ( aJava[k] = convert( aArgs[k], aTypes[k], iPass == 1 ) ) == NO )
						aJava = null;
				if( aJava == null )
					continue;
				try
				{
					if( m instanceof Method )
					{
						Object pRet = ((Method)m).invoke( bStatic ? null : pObj.getClassData(), aJava );
						return ((Method)m).getReturnType() == Void.TYPE ? Undefined.instance
							: BaseObj.toScript( pRet, pObj.getRootMgr() );
					}
					pObj.setClassData( ((java.lang.reflect.Constructor)m).newInstance( aJava ) );
					pObj.setClass( this );
					return pObj;
				}
				catch( InvocationTargetException e )
				{
					// An exception thrown by the Java code itself reaches the script unwrapped.
					throw Context.throwAsScriptRuntimeEx( e.getTargetException() );
				}
				catch( ReflectiveOperationException e )
				{
					throw Context.throwAsScriptRuntimeEx( e );
				}
			}
		// Reached when no candidate fit in either pass; names the first candidate, or says
		// constructor when there are none.
		throw Context.reportRuntimeError( getClassName() + ": no " + ( aCands.length > 0 ? ((Executable)aCands[0]).getName() : "constructor" )
			+ " takes these " + aArgs.length + " arguments" );
	}

	/** a script value for a parameter of type aType, or NO; bLoose converts numbers and booleans to strings */
	static Object convert( Object pValue, Class aType, boolean bLoose )
	{
		// Primitive types are replaced by their wrappers, int by Integer, so the isInstance checks
		// apply.
		Class aBoxed = aType.isPrimitive() ? java.lang.invoke.MethodType.methodType( aType ).wrap().returnType() : aType;
		if( pValue instanceof BaseObj && aBoxed.isInstance( ((BaseObj)pValue).getClassData() ) )
			return ((BaseObj)pValue).getClassData();
		Object pJava = BaseObj.toJava( pValue );
		if( pJava == null )
			return aType.isPrimitive() ? NO : null;
		// Script numbers arrive as Double; whole values narrow with a plain cast, so 3.0 gives
		// Integer 3 and 300.0 for a byte gives 44, while 3.5 for an int finds no match and ends as
		// NO.
		if( pJava instanceof Double && Number.class.isAssignableFrom( aBoxed ) )
		{
			double d = ((Double)pJava).doubleValue();
			boolean bWhole = d == Math.rint( d );
			if( aBoxed == Float.class )
				return Float.valueOf( (float)d );
			if( aBoxed == Integer.class && bWhole )
				return Integer.valueOf( (int)d );
			if( aBoxed == Long.class && bWhole )
				return Long.valueOf( (long)d );
			if( aBoxed == Short.class && bWhole )
				return Short.valueOf( (short)d );
			if( aBoxed == Byte.class && bWhole )
				return Byte.valueOf( (byte)d );
		}
		if( aBoxed.isInstance( pJava ) )
			return pJava;
		if( aBoxed == Character.class && pJava instanceof String && ((String)pJava).length() == 1 )
			return Character.valueOf( ((String)pJava).charAt( 0 ) );
		if( aType.isInterface() && pJava instanceof Scriptable )
			return JavaJSWrapper.create( aType, (Scriptable)pJava );
		// Only in the loose pass: a number becomes its script string, 2.0 giving "2", and any
		// other non-script value its toString.
		if( bLoose && aType == String.class && !(pJava instanceof Scriptable) )
			return pJava instanceof Double ? Context.toString( pJava ) : pJava.toString();
		return NO;
	}
}
