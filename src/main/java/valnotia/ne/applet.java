package valnotia.ne;

import java.applet.Applet;

import valnotia.applet.AppletPanel;

/**
 * This class represents an applet object in the document.
 *
 * @see document
 */

public class applet extends JSbxObject
{
    private AppletPanel pAppletPanel;

    public applet(long nObject)
    {
        super(nObject);
  	}

    /**
     * Null until a panel has been attached.
     */
    public Applet  getJavaApplet()
    {
        if (pAppletPanel == null)
            return null;

        return pAppletPanel.getApplet();
    }

    public void setAppletPanel( AppletPanel pPanel )
    {
        pAppletPanel = pPanel;
    }
  }
