/*
 * Holds the four values of a new Option(...) call; the shorter constructors chain to the full one
 * and fill in the rest.
 */
package valnotia.js.ne;

/** The class data of new Option( text, value, defaultSelected, selected ); each argument may be left out. */
public class OptionData
{
	public String	aOptionText;
	public String	aOptionValue;
	public boolean	bDefaultSelected;
	public boolean	bSelected;

	public OptionData()																	{ this( "" ); }
	/**
	 * The value defaults to the text, both flags default to false, and no arguments give an empty
	 * text and value.
	 */
	public OptionData( String aOptionText )												{ this( aOptionText, aOptionText ); }
	public OptionData( String aOptionText, String aOptionValue )						{ this( aOptionText, aOptionValue, false ); }
	public OptionData( String aOptionText, String aOptionValue, boolean bDefaultSelected )	{ this( aOptionText, aOptionValue, bDefaultSelected, false ); }

	public OptionData( String aOptionText, String aOptionValue, boolean bDefaultSelected, boolean bSelected )
	{
		this.aOptionText = aOptionText;
		this.aOptionValue = aOptionValue;
		this.bDefaultSelected = bDefaultSelected;
		this.bSelected = bSelected;
	}
}
