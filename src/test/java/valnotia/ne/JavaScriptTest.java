package valnotia.ne;

import static org.junit.Assert.*;

import org.junit.Test;

public class JavaScriptTest {
  Win w = new Win();
  JavaScript[] aMy = {null};
  StubJavaScript js = new StubJavaScript(1) {
    public image CreateImage(int nW, int nH) {
      // Records which JavaScript the calling thread reports while an Image is built, for the check
      // at the end.
      aMy[0] = GetMyJavaScript();
      return super.CreateImage(nW, nH);
    }
  };
  int n;

  {
    js.SetRoot(w);
  }

  String result(int nId) throws Exception {
    // The deadline is an absolute time nine seconds from now.
    return js.waitFor(nId, System.currentTimeMillis() + 9000);
  }

  String run(String sName, String sSrc) throws Exception {
    // Each call takes the next id, so results arrive as #1, #2, and so on.
    js.CreateAndRunModuleAsync(sName, sSrc, ++n, false);
    return result(n);
  }

  @Test
  public void resultsComeBackForModulesAndSnippets() throws Exception {
    assertEquals("0 #1 3", run("p.js", "1 + 2"));
    js.DoExecuteAsync("'a' + 'b'", null, 2, false);
    assertEquals("0 #2 ab", result(2));
  }

  @Test
  public void errorsGiveTheirLineAndColumn() throws Exception {
    assertEquals("-1 #1  1 SyntaxError: syntax error @1:7", run("p.js", "1;\nvar a =;"));
    assertEquals("-1 #2  2 ReferenceError: \"foo\" is not defined. @1:0", run("p.js", "1;\nfoo()"));
    // The 10 before the semicolon shifts the reported line from 1 to 11, and page.html becomes the
    // module name.
    assertEquals("-1 #3 page.html 2 TypeError: Cannot read property \"x\" from null @11:0",
        run("10;page.html", "1;\nnull.x"));
    // A peer property whose native method is not linked reports UnsatisfiedLinkError with position
    // -1.
    assertTrue(run("p.js", "document.alinkColor").matches("-1 #4 error: java.lang.UnsatisfiedLinkError.* -1 :  @-1:-1"));
  }

  @Test
  public void scriptsReadAndWriteThePeers() throws Exception {
    // forms[0] and forms['f'] are identical because each peer caches its single wrapper object.
    assertEquals("0 #1 Stand-in page,Valnotia Stand-in,true,http://stand.in/page.html", run("p.js",
        "document.bgColor = 'red'; document.write('x'); alert('hi');"
        + "[document.title, navigator.appName, document.forms[0] === document.forms['f'], document.location].join()"));
    assertEquals("red", w.d.sBg);
    assertEquals("x", w.d.aOut.toString());
    assertEquals("0 #2 true,true", run("p.js", "[window === self, window.document === document].join()"));
  }

  @Test
  public void optionAssignmentGoesToTheSelect() throws Exception {
    assertEquals("0 #1 2", run("p.js",
        "var s = document.forms.f.sel; s.options[1] = new Option('t', 'v', false, true); s.length"));
    // The assigned Option keeps its text, value and both flags in the select peer.
    assertEquals("[t, v, false, true]", "" + w.d.pForm.pSel.aOpts.get(1));
    assertEquals("0 #2 0", run("p.js", "s.options[1] = null; s.length"));
    run("p.js", "s.options[2] = new Option('B', 'b')");
    assertEquals("[B, b, false, false]", "" + w.d.pForm.pSel.aOpts.get(2));
  }

  @Test
  public void imageComesFromTheBrowser() throws Exception {
    // The size reaches the browser through CreateImage and reads back from the image peer.
    assertEquals("0 #1 10x20", run("p.js", "var i = new Image(10, 20); i.width + 'x' + i.height"));
  }

  @Test
  public void appletIsTheJavaAppletAndCallsBack() throws Exception {
    // A script object with applyAsInt serves as a Java interface: twice(4) gives 8 and 5 squared
    // gives 25.
    assertEquals("0 #1 [object Demo] 8 25", run("p.js", "var a = document.myApplet;"
        + "[Object.prototype.toString.call(a), a.twice(4), a.apply({applyAsInt: function(n) { return n * n; }}, 5)].join(' ')"));
  }

  @Test
  public void packagesReachJavaClasses() throws Exception {
    assertEquals("0 #1 3", run("p.js", "Packages.java.lang.Math.max(2, 3)"));
  }

  @Test
  public void stopEndsRunningAndQueuedScripts() throws Exception {
    js.DoExecuteAsync("while (true);", null, 1, false);
    // Stopping the running id 1 succeeds, while id 9 matches no script.
    assertTrue(js.StopThreadWithCallbackID(1));
    assertFalse(js.StopThreadWithCallbackID(9));
    for (int i = 2; i < 5; i++) js.DoExecuteAsync("while (true);", null, i, false);
    js.StopAllPendingAndNoneRecursiveScripts(true);
    // Each stopped script still reports, with status 0 and an empty value.
    for (int i = 1; i < 5; i++) assertEquals("0 #" + i + " ", result(i));
    // Ids 1 to 4 are used, so run continues with 5.
    n = 4;
    assertEquals("0 #5 5", run("p.js", "5"));
  }

  @Test
  public void newRootDropsTheOldPage() throws Exception {
    run("p.js", "var v = 1; document.d = 2");
    Win w2 = new Win();
    w2.setopener(w);
    js.ChangeAndClrRoot(w2);
    // The new root drops the old globals and document properties, and writes reach the new
    // window's peer.
    assertEquals("0 #2 undefined undefined true", run("p.js",
        "document.bgColor = 'blue'; [typeof v, typeof document.d, opener === null].join(' ')"));
    assertEquals("blue", w2.d.sBg);
    js.ChangeAndClrRoot(w);
    assertEquals("0 #3 undefined undefined", run("p.js", "typeof v + ' ' + typeof document.d"));
  }

  @Test
  public void eachPeerClassHasOneClassEntry() throws Exception {
    // Both images share one constructor because a peer class gets its class-table entry only once.
    assertEquals("0 #1 true", run("p.js", "new Image(1, 2).constructor === new Image(3, 4).constructor"));
    assertTrue(js.searchClass(Img.class) >= 0);
    assertSame(js, aMy[0]);
  }

  @Test
  public void mimeTypeHasItsPlugin() throws Exception {
    assertEquals("0 #1 [object plugin]",
        run("p.js", "Object.prototype.toString.call(navigator.mimeTypes[0].enabledPlugin)"));
  }

  @Test
  public void starOneIsAComponent() throws Exception {
    assertEquals("0 #1 Untitled", run("p.js", "StarOne.Title"));
  }
}
