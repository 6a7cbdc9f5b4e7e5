// Stand-in for the native browser: its peers keep plain in-memory state in place of native code.
package valnotia.ne;

import java.applet.Applet;
import java.util.*;
import java.util.function.IntUnaryOperator;
import valnotia.applet.AppletPanel;
import valnotia.js.ip.BaseObj;
import valnotia.js.uno.StubUnoObject;
import valnotia.js.uno.TextDocument;

class StubJavaScript extends JavaScript {
  Map<Integer, String> aRes = new HashMap<>();

  StubJavaScript(long pHandle) {
    super(pHandle);
  }

  public synchronized void DoCallback(int nKind, String s, int nId, int nErr, String sMsg1,
      String sMsg2, String sSrc, int nLine, int nCol) {
    String r = nKind + " #" + nId + " " + s
        + (nKind < 0 ? " " + nErr + " " + sMsg1 + ": " + sMsg2 + " @" + nLine + ":" + nCol : "");
    System.out.println(r);
    aRes.put(nId, r);
    notifyAll();
  }

  synchronized String waitFor(int nId, long nEnd) throws InterruptedException {
    while (!aRes.containsKey(nId) && System.currentTimeMillis() < nEnd) wait(20);
    return aRes.get(nId);
  }

  public image CreateImage(int w, int h) {
    return new Img(w, h);
  }
}

class Win extends window {
  Doc d = new Doc();
  Nav n = new Nav();
  frame pOpener;

  Win() {
    super(0);
  }

  public document getdocument() {
    return d;
  }

  public frame getself() {
    return this;
  }

  /**
   * Prints the message instead of showing a dialog as a browser does.
   */
  public void alert(String s) {
    System.out.println("alert: " + s);
  }

  /**
   * Always returns true without asking, unlike a browser's confirm, where the user chooses.
   */
  public boolean confirm(String s) {
    System.out.println("confirm: " + s);
    return true;
  }

  /**
   * Returns the default without asking, unlike a browser's prompt, which returns what the user
   * types, or null on cancel.
   */
  public String prompt(String s, String sDef) {
    System.out.println("prompt: " + s);
    return sDef;
  }

  public void setopener(frame p) {
    pOpener = p;
  }

  public frame getopener() {
    return pOpener;
  }

  public JSbxObject GetObject(String s) {
    return s.equals("document") ? d : s.equals("navigator") ? n : null;
  }

  public BaseObj GetBaseObject(String s) {
    return s.equals("StarOne")
        ? new StubUnoObject(JavaScript.GetMyJavaScript().getRootTaskManager(), new TextDocument()) : null;
  }
}

class Doc extends document {
  StringBuilder aOut = new StringBuilder();
  String sBg = "white", sFg = "black", sCookie = "", sTitle = "Stand-in page";
  Form pForm = new Form();
  Arr[] aArrs = {new Arr("f", pForm), new Arr("logo", new Img(16, 16)),
      new Arr("myApplet", new applet(0) {{ setAppletPanel(new AppletPanel(new Demo())); }})};

  Doc() {
    super(0);
  }

  public String getbgColor() {
    return sBg;
  }

  public void setbgColor(String s) {
    sBg = s;
  }

  public String getfgColor() {
    return sFg;
  }

  public void setfgColor(String s) {
    sFg = s;
  }

  public String gettitle() {
    return sTitle;
  }

  public String getcookie() {
    return sCookie;
  }

  public void setcookie(String s) {
    sCookie = s;
  }

  public void write(String s) {
    aOut.append(s);
  }

  public void writeln(String s) {
    aOut.append(s).append('\n');
  }

  public location getlocation() {
    return new Loc();
  }

  public JSbxArrayObject getforms() {
    return aArrs[0];
  }

  public JSbxArrayObject getimages() {
    return aArrs[1];
  }

  public JSbxArrayObject getapplets() {
    return aArrs[2];
  }

  public JSbxObject GetObject(String s) {
    for (Arr a : aArrs)
      if (s.equals(a.sName)) return a.p;
    return null;
  }
}

class Arr extends JSbxArrayObject {
  String sName;
  JSbxObject p;

  Arr(String sName, JSbxObject p) {
    super(0);
    this.sName = sName;
    this.p = p;
  }

  public JSbxObject getElement(int i) {
    return i == 0 ? p : null;
  }

  public JSbxObject getElement_String(String s) {
    return s.equals(sName) ? p : null;
  }
}

class Nav extends navigator {
  plugin pPlugin = new plugin(0);
  Arr aMime = new Arr("text/x-demo", new mimeType(0) {
    public plugin getenabledPlugin() {
      return pPlugin;
    }
  });

  Nav() {
    super(0);
  }

  public String getappName() {
    return "Valnotia Stand-in";
  }

  public JSbxArrayObject getmimeTypes() {
    return aMime;
  }
}

class Form extends JSbxObject {
  Sel pSel = new Sel();

  Form() {
    super(0);
  }

  public JSbxObject GetObject(String s) {
    return s.equals("sel") ? pSel : null;
  }
}

class Sel extends select {
  TreeMap<Integer, List<Object>> aOpts = new TreeMap<>();

  Sel() {
    super(0);
  }

  public void setoption(int i, String s, String v, boolean bDef, boolean bSel) {
    if (s.isEmpty()) aOpts.remove(i);
    else aOpts.put(i, Arrays.asList(s, v, bDef, bSel));
  }

  public int getlength() {
    return aOpts.isEmpty() ? 0 : aOpts.lastKey() + 1;
  }

  public String getoptionText(int i) {
    return aOpts.containsKey(i) ? (String) aOpts.get(i).get(0) : null;
  }

  public String getoptionValue(int i) {
    return aOpts.containsKey(i) ? (String) aOpts.get(i).get(1) : null;
  }
}

class Img extends image {
  int w, h;

  Img(int w, int h) {
    super(0);
    this.w = w;
    this.h = h;
  }

  public String getwidth() {
    return "" + w;
  }

  public String getheight() {
    return "" + h;
  }
}

class Loc extends location {
  Loc() {
    super(0);
  }

  public String toString() {
    return "http://stand.in/page.html";
  }
}

class Demo extends Applet {
  public int twice(int n) {
    return 2 * n;
  }

  public int apply(IntUnaryOperator f, int n) {
    return f.applyAsInt(n);
  }
}
