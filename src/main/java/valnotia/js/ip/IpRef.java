package valnotia.js.ip;

/** Refers to a property of a BaseObj: iRefUserData 0 = own property iRefIndex,
  * 1 = element iRefIndex, 2 = class member sRefName. */
public class IpRef
{
	public int	iRefIndex;
	public int	iRefUserData;
	/**
	 * Used only when iRefUserData is 2.
	 */
	String		sRefName;
}
