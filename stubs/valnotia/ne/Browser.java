// Stand-in for the native browser: runs page scripts and snippets against the stand-in peers.
package valnotia.ne;

import java.nio.file.*;
import java.util.*;

public class Browser {
  public static void main(String[] aArgs) throws Exception {
    System.setProperty("java.awt.headless", "false");
    Win pWin = new Win();
    StubJavaScript pJS = new StubJavaScript(1);
    pJS.SetRoot(pWin);
    List<Integer> aIds = new ArrayList<>();
    long nEnd = Long.MAX_VALUE;
    for (int i = 0; i < aArgs.length; i++)
      if (aArgs[i].equals("--stop-after"))
        nEnd = System.currentTimeMillis() + (long) (1000 * Double.parseDouble(aArgs[++i]));
      else {
        aIds.add(i);
        if (aArgs[i].equals("-e")) pJS.DoExecuteAsync(aArgs[++i], null, i - 1, false);
        else pJS.CreateAndRunModuleAsync(aArgs[i], Files.readString(Path.of(aArgs[i])), i, false);
      }
    for (int nId : aIds)
      if (pJS.waitFor(nId, nEnd) == null)
        System.out.println("stop #" + nId + ": " + pJS.StopThreadWithCallbackID(nId));
    for (int nId : aIds) pJS.waitFor(nId, Long.MAX_VALUE);
    Doc d = pWin.d;
    System.out.println("document: [" + d.aOut + "] bgColor " + d.sBg + ", title " + d.sTitle);
    System.out.println("options: " + d.pForm.pSel.aOpts);
  }
}
