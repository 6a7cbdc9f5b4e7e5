/*
 * Holds one Applet for later retrieval and hands out a stateless factory whose createClassLoader
 * builds a new ClassLoaderExtension for a given code base URL.
 */
package valnotia.applet;

import java.applet.Applet;
import java.net.URL;

import valnotia.security.ClassLoaderExtension;

/** Holds one applet of a page. */
public class AppletPanel
{
	private Applet pApplet;

	public AppletPanel( Applet pApplet )
	{
		this.pApplet = pApplet;
	}

	public Applet getApplet()
	{
		return pApplet;
	}

	/**
	 * Returns a fresh factory on each call.
	 */
	public static ClassLoaderFactory getClassLoaderFactory()
	{
		return new ClassLoaderFactory();
	}

	public static class ClassLoaderFactory
	{
		public ClassLoaderExtension createClassLoader( URL aCodeBase )
		{
			return new ClassLoaderExtension( aCodeBase );
		}
	}
}
