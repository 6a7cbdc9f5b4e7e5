// A small component of the stand-in office: a text document with a title, paragraphs, the named
// child "Text" (the whole text) and its paragraphs as elements.
package valnotia.js.uno;

import java.util.ArrayList;
import java.util.List;

public class TextDocument
{
	private String			sTitle = "Untitled";
	private List<Paragraph>	aParagraphs = new ArrayList<>();

	public static class Paragraph
	{
		private String sText;

		Paragraph( String sText )
		{
			this.sText = sText;
		}

		public String getString()
		{
			return sText;
		}

		public void setString( String sText )
		{
			this.sText = sText;
		}
	}

	public String getTitle()					{ return sTitle; }
	public void setTitle( String sTitle )		{ this.sTitle = sTitle; }
	public int getParagraphCount()				{ return aParagraphs.size(); }
	public Paragraph getByIndex( int nIndex )	{ return aParagraphs.get( nIndex ); }

	public Object[] getParagraphs()
	{
		return aParagraphs.stream().map( Paragraph::getString ).toArray();
	}

	public void insertText( String sText, int nCount )
	{
		for( int i = 0; i < nCount; i++ )
			aParagraphs.add( new Paragraph( sText ) );
	}

	public Paragraph getByName( String sName )
	{
		return sName.equals( "Text" ) ? new Paragraph( String.join( "\n", (String[])aParagraphs.stream()
			.map( Paragraph::getString ).toArray( String[]::new ) ) ) : null;
	}
}
