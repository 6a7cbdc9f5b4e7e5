package valnotia.security;

import java.net.URL;

public class SjClassLoader
{
	/** the code base of the engine's classes */
	public static URL getURL()
	{
		// The place this class was loaded from, a jar or a directory.
		return SjClassLoader.class.getProtectionDomain().getCodeSource().getLocation();
	}
}
