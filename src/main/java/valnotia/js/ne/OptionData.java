package valnotia.js.ne;

/** The class data of new Option( text, value, defaultSelected, selected ). */
public class OptionData
{
	public String	aOptionText;
	public String	aOptionValue;
	public boolean	bDefaultSelected;
	public boolean	bSelected;

	public OptionData( String aOptionText, String aOptionValue, boolean bDefaultSelected, boolean bSelected )
	{
		this.aOptionText = aOptionText;
		this.aOptionValue = aOptionValue;
		this.bDefaultSelected = bDefaultSelected;
		this.bSelected = bSelected;
	}
}
