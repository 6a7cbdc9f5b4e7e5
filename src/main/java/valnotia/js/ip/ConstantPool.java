package valnotia.js.ip;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

/** The constant pool of a class file: one entry per distinct value. */
public class ConstantPool
{
	private Hashtable				aIndex = new Hashtable();
	private ByteArrayOutputStream	aData = new ByteArrayOutputStream();
	private DataOutputStream		aOut = new DataOutputStream( aData );
	/**
	 * Entries are numbered from 1; index 0 is never given out.
	 */
	private short					nCount;

	/** the index of the entry with the tag and values; sUtf8 for a Utf8 entry */
	private short entry( int iTag, String sUtf8, int i1, int i2 )
	{
		// Equal tag and values give the same key, so each constant is stored once.
		String sKey = iTag + ":" + sUtf8 + ":" + i1 + ":" + i2;
		Short aIdx = (Short)aIndex.get( sKey );
		if( aIdx != null )
			return aIdx.shortValue();
		try
		{
			aOut.writeByte( iTag );
			if( sUtf8 != null )
				aOut.writeUTF( sUtf8 );
			else
				aOut.writeShort( i1 );
			// Indices start at 1, so i2 is 0 only for entries with one operand.
			if( i2 != 0 )
				aOut.writeShort( i2 );
		}
		catch( IOException e )
		{
		}
		aIndex.put( sKey, Short.valueOf( ++nCount ) );
		return nCount;
	}

	public short getUtf8( String s )						{ return entry( 1, s, 0, 0 ); }
	/**
	 * The name's Utf8 entry is made first and gets the lower index.
	 */
	public short getClass( String sName )					{ return entry( 7, null, getUtf8( sName ), 0 ); }
	public short getString( String s )						{ return entry( 8, null, getUtf8( s ), 0 ); }
	public short getNameAndType( String sName, String sType ) { return entry( 12, null, getUtf8( sName ), getUtf8( sType ) ); }
	public short getMethodRef( short sClass, short sNameAndType ) { return entry( 10, null, sClass, sNameAndType ); }

	/** the count, then the entries */
	public void write( DataOutput pOut ) throws IOException
	{
		// The count field is entries plus one, e.g. 5 entries write 6.
		pOut.writeShort( nCount + 1 );
		pOut.write( aData.toByteArray() );
	}
}
