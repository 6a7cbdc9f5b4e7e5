package valnotia.js.ip;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;

import valnotia.applet.AppletPanel;
import valnotia.security.ClassLoaderExtension;
import valnotia.security.SjClassLoader;

/** Generates the bytecode of a class "JSGen<interface>" which extends
  * JavaJSWrapper and implements the given interface by forwarding every
  * method call to the invoke methods of JavaJSWrapper. */
public class JavaCallback
{
	/**
	 * Access flag bits as the class file format defines them; ACC_SUPER selects the modern
	 * invokespecial rules, which the generated constructor relies on.
	 */
	final private static short	ACC_PUBLIC	  = 0x01;
	final private static short	ACC_PRIVATE	  = 0x02;
	final private static short	ACC_SUPER	  = 0x20;
	/**
	 * Class file header: magic number, then minor and major version (45.3).
	 */
	final private static int	iMagic		  = 0xCAFEBABE;
	final private static short	sMinorVersion = 3;
	final private static short	sMajorVersion = 45;
	final private static short	sAccessFlags  =
		(short)( ACC_PUBLIC | ACC_SUPER );

	/**
	 * Created lazily by getLoader and shared by every generated class.
	 */
	private static ClassLoaderExtension pLoader;
	final private static Class aObjClass = Object.class;

	/** interface to wrap */
	private Class aInterface;

	/**
	 * Constant pool indexes resolved once here and reused for every method written.
	 */
	private ConstantPool aPool;
	private short		 sCodeUtf8;
	private short		 sThisUtf8;
	private short		 sThisClass;
	private short		 sSuperClass;
	private short		 sInterface;
	private short		 sSuperCtorMeth;

	/** Constructs a java class for an interface */
	public JavaCallback( final Class aInt )
	{
		aInterface = aInt;

		aPool = new ConstantPool();
		// Name of the "Code" attribute that every generated method carries.
		sCodeUtf8 = aPool.getUtf8( "Code" );
			/* modify the name */
		String sIFName = aInterface.getName().replace( '.', '/' );
		// Internal name of the generated class, e.g. interface a.b.I gives "JSGena/b/I", so it
		// lands in package "JSGena.b" rather than next to the interface.
		String sThisName = "JSGen" + sIFName;
		sThisUtf8 	= aPool.getUtf8( sThisName );
		sThisClass	= aPool.getClass( sThisName );
		sSuperClass = aPool.getClass( "valnotia/js/ip/JavaJSWrapper" );
		sInterface 	= aPool.getClass( sIFName );

		// JavaJSWrapper.<init>()V, called by the generated constructor.
		short sNAndT = aPool.getNameAndType( "<init>", "()V" );
		sSuperCtorMeth = aPool.getMethodRef( sSuperClass, sNAndT );
	}

	/** returns the (only) class loader for the generated classes */
	synchronized public static ClassLoaderExtension getLoader()
	{
		// Created on first use; synchronized so all callers get the same loader.
		if( pLoader == null )
		{
			URL aURL = SjClassLoader.getURL();
			pLoader = AppletPanel.getClassLoaderFactory().createClassLoader(
					aURL );
		}
		return pLoader;
	}

	/** returns a class which implements the JavaJSWrapper methods for
	  * this interface */
	public static Class getJavaJSWrapperClass( Class aIF )
	{
		Class aNewClass;
		String sName = aIF.getName();

		// Same dotted form as the internal name built in the constructor, e.g. "JSGena.b.I".
		String sGenName = "JSGen" + sName;

		try
		{
			// A class of this name already visible to this class's loader is reused; otherwise its
			// bytes are generated and defined through the shared loader.
			aNewClass = Class.forName( sGenName );
		}
		catch( ClassNotFoundException aE )
		{
				// get the data
			ByteArrayOutputStream pBA = new ByteArrayOutputStream();
			DataOutputStream pDOS = new DataOutputStream( pBA );
			JavaCallback aCallback = new JavaCallback( aIF );
			try
			{
				aCallback.write( pDOS );
			}
			catch( IOException aE2 )
			{
			}

			aNewClass = getLoader().loadClass(
				sGenName, pBA.toByteArray() );
		}
		return aNewClass;
	}

	/** writes the class definition to a stream */
	public void write( final DataOutput pOut )
		throws IOException
	{
		// The header goes straight to the output. The body is buffered because the constant pool
		// must come before it, but writing the methods still adds pool entries.
		pOut.writeInt( iMagic );
		pOut.writeShort( sMinorVersion );
		pOut.writeShort( sMajorVersion );

			/* Create a temp output stream */
		ByteArrayOutputStream pBA = new ByteArrayOutputStream();
		DataOutputStream pDOS = new DataOutputStream( pBA );

			/* Write header to the new stream */
		pDOS.writeShort( sAccessFlags );
		pDOS.writeShort( sThisClass );
		pDOS.writeShort( sSuperClass );

			/* write interfaces */
		pDOS.writeShort( 1 );
		pDOS.writeShort( sInterface );

			/* no fields */
		pDOS.writeShort( 0 );

			/* write methods */
		Method aMeths[] = aInterface.getMethods();
		// One entry per interface method plus the constructor.
		pDOS.writeShort( aMeths.length + 1 /* always ctor */ );

			/* constructor */
		pDOS.writeShort( ACC_PUBLIC );
		pDOS.writeShort( aPool.getUtf8( "<init>" ) );
		pDOS.writeShort( aPool.getUtf8( "()V" ) );
			/* attributes */
		pDOS.writeShort( 1 );
		pDOS.writeShort( sCodeUtf8 );
		// 17 = max stack (2) + max locals (2) + code length (4) + code (5) + exception table count
		// (2) + attribute count (2).
		pDOS.writeInt( 17 ); /* length */
		// Max stack 1 and max locals 1: only "this" is loaded.
		pDOS.writeShort( 1 );
		pDOS.writeShort( 1 );
		pDOS.writeInt( 5 );	/* codelen */
		pDOS.writeByte( 0x2a ); /* aload_0 */
		pDOS.writeByte( 0xb7 ); /* invokespecial */
		// Constant pool index, high byte first.
		pDOS.writeByte( (byte)(sSuperCtorMeth >> 8) );
		pDOS.writeByte( (byte) sSuperCtorMeth );
		pDOS.writeByte( 0xb1 ); /* return */

		pDOS.writeShort( 0 );	/* no exception table */
		pDOS.writeShort( 0 );	/* no attributes */

		for( int i = 0; i < aMeths.length; i++ )
			writeMethod( pDOS, aMeths[i].getName(),
				aMeths[i].getParameterTypes(),
				aMeths[i].getReturnType() );

			/* write the constant pool */
		aPool.write( pOut );

			/* write the contents of the stream */
		pOut.write( pBA.toByteArray() );

			/* no attributes */
		pOut.writeShort( 0 );
	}

	/**
	 * astore_0..astore_3 are 0x4b + n; higher slots use astore with a one-byte index.
	 */
	private void astore( final DataOutput pDOS, final short sNo )
		throws IOException
	{
		if( sNo < 4 )
			pDOS.writeByte( (byte)(0x4b + sNo) );
		else if( sNo < 256 )
		{
			pDOS.writeByte( 0x3a );
			pDOS.writeByte( (byte) sNo );
		}
	}

	private void load( final DataOutput pDOS,
		final int iSubOp, final short sNo )
		throws IOException
	{
		// The short forms xload_0..xload_3 follow the given xload_0 opcode.
		if( sNo < 4 )
			pDOS.writeByte( (byte)(iSubOp + sNo) );
		else if( sNo < 256 )
		{
				/* map the xload_0 opcode to the xload opcode */
			pDOS.writeByte( (byte)(21 + (iSubOp - 0x1a) / 4 ) );
			pDOS.writeByte( (byte) sNo );
		}
	}

	private void ldc( final DataOutput pDOS, final String sStr )
		throws IOException
	{
		short sIdx = aPool.getString( sStr );
		// ldc takes a one-byte index; ldc_w (0x13) a two-byte index, high byte first.
		if( sIdx < 256 )
			pDOS.writeByte( 0x12 );
		else
		{
			pDOS.writeByte( 0x13 );
			pDOS.writeByte( (byte)(sIdx >> 8) );
		}
		// Low byte, written for both forms.
		pDOS.writeByte( (byte)sIdx );
	}

	/** returns the signature for a type */
	private String getSig( final Class aCls )
	{
		String sSig = "";
		if( aCls.isPrimitive() )
		{
			if( aCls == Boolean.TYPE )
				sSig = "Z";
			else if( aCls == Byte.TYPE )
				sSig = "B";
			else if( aCls == Short.TYPE )
				sSig = "S";
			else if( aCls == Character.TYPE )
				sSig = "C";
			else if( aCls == Integer.TYPE )
				sSig = "I";
			else if( aCls == Long.TYPE )
				sSig = "J";
			else if( aCls == Float.TYPE )
				sSig = "F";
			else if( aCls == Double.TYPE )
				sSig = "D";
			else
				sSig = "V";

		}
		else if( aCls.isArray() )
			// Array class names are already descriptors, e.g. "[I" or "[Ljava.lang.String;".
			sSig = aCls.getName().replace( '.', '/' );
		else
		{
			// Reference types use the "Lpkg/Name;" form.
			sSig += "L";
			sSig += aCls.getName().replace( '.', '/' );
			sSig += ";";
		}
		return sSig;
	}

	/** Actually writes the method data */
	private void writeMethod(
			final DataOutput pDOS,
			final String sName,
			final Class aParams[],
			final Class aRetClass )
		throws IOException
	{
			/* temp stream for the code */
		ByteArrayOutputStream pCodeBA = new ByteArrayOutputStream();
		DataOutputStream pCodeDOS = new DataOutputStream( pCodeBA );

		pDOS.writeShort( ACC_PUBLIC );
		pDOS.writeShort( aPool.getUtf8( sName ) );

			/* an object return type needs an extra stack slot */
		int nMaxStack = 0;
		// At the invoke call the stack holds this, method name and array; a typed object return
		// also pushes its class name, one slot more.
		if( aRetClass.isPrimitive() || aRetClass == aObjClass /* null */ )
			nMaxStack = 0;
		else
			nMaxStack = 1;

			/* add the method signature */
		short sLCount = 0;
		String sSig = "(";
		for( int i = 0; i < aParams.length; i++ )
		{
			// Each parameter takes one local slot, long and double take two.
			++sLCount;
			if( aParams[i].isPrimitive() )
			{
				// Boxing needs array, index, new object, dup and the value: 5 slots for a one-slot
				// value, 6 for long or double, i.e. 3 + nMaxStack.
				if( aParams[i] == Double.TYPE || aParams[i] == Long.TYPE )
					{ ++sLCount; nMaxStack = 3; }
				else if( nMaxStack < 2 ) nMaxStack = 2;
			}
			sSig += getSig( aParams[i] );
		}
		sSig += ")";
		sSig += getSig( aRetClass );

		pDOS.writeShort( aPool.getUtf8( sSig ) );

			/* only one attribute: 'Code' */
		pDOS.writeShort( 1 );
		pDOS.writeShort( sCodeUtf8 );

		writeMethod_Impl( pCodeDOS, sName, aParams, aRetClass, sLCount );

		byte aData[] = pCodeBA.toByteArray();
			/* length of the attribute */
		pDOS.writeInt( 8 /* max stack, local count */ +
			 aData.length + 4	/* data */ );
		// Never below 3, enough for array, index and an object value on the aastore path.
		pDOS.writeShort( 3 /* first value */ + nMaxStack ); /* max stack */
		// Slot 0 is "this", slots 1..sLCount the parameters, slot sLCount + 1 the array, e.g.
		// (int, long) gives sLCount 3 and 5 locals.
		pDOS.writeShort( 2 /* first local */ + sLCount ); /* local count */
		pDOS.writeInt( aData.length );
		pDOS.write( aData );
		pDOS.writeShort( 0 ); /* no exception table */
		pDOS.writeShort( 0 ); /* no attributes */
	}

	/** generates and writes the method */
	private void writeMethod_Impl(
			final DataOutput pDOS,
			final String sMethod,
			final Class aParams[],
			final Class aRetClass,
			final short sLCount )
		throws IOException
	{
			/* create new object array[] */
		if( aParams.length < 6 )
			pDOS.writeByte( 3 + aParams.length );
		else if( aParams.length < 128 )
		{
			// iconst_0..iconst_5 (3 + n) cover sizes up to 5; bipush takes a signed byte, so up to
			// 127.
			pDOS.writeByte( 0x10 /* bipush */ );
			pDOS.writeByte( (byte)aParams.length );
		}
		pDOS.writeByte( 0xbd /* anewarray */ );
		pDOS.writeShort( aPool.getClass( "java/lang/Object" ) );

			/* store array in LCount + 1 */
		short sLocal = (short)( sLCount + 1 );
		// The array lives in the first slot after the parameters.
		astore( pDOS, sLocal );

			/* first local var. */
		short sCount = 1;

			/* set all entries */
		for( short i = 0; i < aParams.length; i++ )
		{
				/* set array ref */
			load( pDOS, 0x2a /* aload_0 */, sLocal );
				/* iconst */
			if( i < 6 )
				pDOS.writeByte( 3 + i );
			else if( i < 128 )
			{
				// Index as for the array size: iconst_n up to 5, bipush up to 127.
				pDOS.writeByte( 0x10 /* bipush */ );
				pDOS.writeByte( (byte) i );
			}

				/* java wrapper for primitive params */
			if( aParams[i].isPrimitive() )
			{
				String sType = null;
				String sSig = null;
				int iLoadSub = 0x1a /* iload_ */;
				int iCount = 0; /* for double or long */

				if( aParams[i] == Boolean.TYPE )
					{ sType = "java/lang/Boolean"; sSig = "(Z)V"; }
				else if( aParams[i] == Byte.TYPE )
					{ sType = "java/lang/Byte"; sSig = "(B)V"; }
				else if( aParams[i] == Short.TYPE )
					{ sType = "java/lang/Short"; sSig = "(S)V"; }
				else if( aParams[i] == Character.TYPE )
					{ sType = "java/lang/Character"; sSig = "(C)V"; }
				else if( aParams[i] == Integer.TYPE )
					{ sType = "java/lang/Integer"; sSig = "(I)V"; }
				else if( aParams[i] == Long.TYPE )
					{ sType = "java/lang/Long"; sSig = "(J)V";
						// Long and double occupy two local slots, so the next parameter is one
						// slot further on.
						iLoadSub = 0x1e /* lload_ */; ++iCount; }
				else if( aParams[i] == Float.TYPE )
					{ sType = "java/lang/Float";
						iLoadSub = 0x22 /* fload_ */; sSig = "(F)V"; }
				else
					{ sType = "java/lang/Double";
						iLoadSub = 0x26 /* dload_ */; ++iCount; sSig = "(D)V"; }

					/* constant pool items */
				short sClassIdx = aPool.getClass( sType );
				pDOS.writeByte( 0xbb /* new */ );
				pDOS.writeShort( sClassIdx );
				pDOS.writeByte( 0x59 /* dup */ );

					/* load primitive from local */
				load( pDOS, iLoadSub, sCount );
				// Next parameter slot; iCount adds the second slot of a long or double.
				++sCount;
				pDOS.writeByte( 0xb7 /* invokespecial */ );
				short sNAndT = aPool.getNameAndType( "<init>", sSig );
				pDOS.writeShort( aPool.getMethodRef( sClassIdx, sNAndT ) );
				sCount += iCount;
			}
			else	/* simply load the (local)parameter to use */
			{
				load( pDOS, 0x2a /* aload_ */, sCount );
				++sCount;
			}
			pDOS.writeByte( 0x53 /* aastore */ );
		}

			/* load this pointer */
		pDOS.writeByte( 0x2a ); /* aload_0 */

			/* create method signature */
		String sSig = "(";
		// Primitive and Object returns call invokeX(String name, Object[] args); other object
		// returns call invokeL(String className, String name, Object[] args).
		if( aRetClass.isPrimitive() || aRetClass == aObjClass /*null*/ )
			sSig += "Ljava/lang/String;[Ljava/lang/Object;)";
		else	/* prim2obj */
		{
			sSig += "Ljava/lang/String;Ljava/lang/String;[Ljava/lang/Object;)";
			// The class name is pushed before the method name to match the argument order.
			ldc( pDOS, aRetClass.getName() );
		}

		ldc( pDOS, sMethod );

		load( pDOS, 0x2a /* aload_0 */, sLocal );

		String sInvokeMethodName = "invoke";
		String sReturnTypeSig = getSig( aRetClass );
		// Suffix from the return signature, e.g. int gives invokeI, void invokeV, any object
		// invokeL.
		sInvokeMethodName += aRetClass.isPrimitive() ? sReturnTypeSig.charAt( 0 ) : 'L';

		if( aRetClass.isPrimitive() )
			sSig += sReturnTypeSig;
		else
			sSig += "Ljava/lang/Object;";

		short sNAndT = aPool.getNameAndType( sInvokeMethodName, sSig );
		short sClassIdx = aPool.getClass( "valnotia/js/ip/JavaJSWrapper" );
		short sInvoke = aPool.getMethodRef( sClassIdx, sNAndT );

		pDOS.writeByte( 0xb6 /* invokevirtual */ );
		pDOS.writeShort( sInvoke );

		if( aRetClass.isPrimitive() )
		{
			if( aRetClass == Long.TYPE )
				pDOS.writeByte( 0xad /* lreturn */ );
			else if( aRetClass == Float.TYPE )
				pDOS.writeByte( 0xae /* freturn */ );
			else if( aRetClass == Double.TYPE )
				pDOS.writeByte( 0xaf /* dreturn */ );
			else if( aRetClass == Void.TYPE )
				pDOS.writeByte( 0xb1 /* return */ );
			else
				pDOS.writeByte( 0xac /* ireturn */ );
		}
		else
		{
			// invokeL returns Object, so a narrower declared return type needs a cast to pass
			// verification.
			if( (aRetClass != aObjClass) /* Object */ )
			{
				pDOS.writeByte( 0xc0 /* checkcast */ );
				String sName = aRetClass.getName();
				sName = sName.replace( '.', '/' );
				sClassIdx = aPool.getClass( sName );
				pDOS.writeShort( sClassIdx );
			}
			pDOS.writeByte( 0xb0 /* areturn */ );
		}
	}
};
