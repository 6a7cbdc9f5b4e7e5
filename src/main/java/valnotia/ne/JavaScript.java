/*
 * Connects a native host object to the interpreter. The constructor builds a code generator and a
 * root task manager that points back to this instance. SetRoot and ChangeAndClrRoot install a root
 * object and a new NativeRunTime. The async methods queue compile-and-run tasks on the task
 * manager. That manager reports back through taskRegister, taskInitCallback and taskDoneCallback,
 * and the results or error positions go on to the native DoCallback. A callback-ID-to-task list
 * lets StopThreadWithCallbackID end tasks, and per-instance parallel tables map host objects to
 * interpreter classes and constructors.
 */
package valnotia.ne;

import valnotia.js.base.GlobalResManager;
import valnotia.js.base.JSException;
import valnotia.js.comp.CodeGenerator;
import valnotia.js.ide.Ide;
import valnotia.js.ide.JSCallbackHandler;
import valnotia.js.ip.BaseClass;
import valnotia.js.ip.BaseObj;
import valnotia.js.ip.CtorAccess;
import valnotia.js.ip.Debugger;
import valnotia.js.ip.Ip;
import valnotia.js.ip.IpRef;
import valnotia.js.ip.Module;
import valnotia.js.ip.RTLFunction;
import valnotia.js.ip.RootTaskManager;
import valnotia.js.ip.TaskDoneHandler;
import valnotia.js.ne.RunTime;
import valnotia.memory.AtomUnion;
import valnotia.memory.Vector;
import valnotia.resource.Task;

public class JavaScript  implements JSCallbackHandler, TaskDoneHandler {
  static Debugger pDebugger;
  /**
   * Becomes true only when the constructor finds Ide.isIdeNeeded() true.
   */
  private boolean bGlobalDebugFlag = false;

  /**
   * Static, so one Ide is built for the first instance that needs it and is shared by later
   * instances.
   */
  private static Ide aIde=null;

  private RootTaskManager aRootMgr;


  /**
   * Holds CallbackInfo pairs. Each constructor assigns a new empty vector, so it holds only the
   * entries registered since the latest instance was built.
   */
  private static Vector aCallbackVector;

  /**
   * Thread that last started a task, recorded by taskInitCallback.
   * StopAllPendingAndNoneRecursiveScripts compares it with the calling thread.
   */
  private Thread pLastThread = null;

  /**
   * Native handle passed in at construction; ClearNativeHandle sets it to 0.
   */
  private long pCppJSbxObject;

  public RunTime getRuntime() {
    return pRunTime;
  }

	private BaseObj				 pRootObj;
	private NativeRunTime	 pRunTime;
	private CodeGenerator  aCG;
	/**
	 * Int handle stored by setSjJavaScriptObject and returned by GetNativeHandleInt.
	 */
	private int ipSjJavaScriptObject;

	private static int iJSCount=0;


	public final void setSjJavaScriptObject(int ipSjJavaScriptObject) {
		this.ipSjJavaScriptObject = ipSjJavaScriptObject;
	}

  public JavaScript(long pCppJSbxObject) {
    this.pCppJSbxObject = pCppJSbxObject;

    aCG	= new CodeGenerator();

		aCG.setDbgFlag(true);

    // The root manager shares the global resource and this instance's code generator.
    aRootMgr = 
			new RootTaskManager(GlobalResManager.getGlobalResource(), aCG);

    // This back-reference is what GetMyJavaScript follows from a thread's registered manager to
    // this object.
    aRootMgr.setJavaScript(this);

    aCallbackVector = new Vector(3);

    // Create an instance of the debugger when it is accessible from this
    // environment
    if (Ide.isIdeNeeded()) {
      bGlobalDebugFlag = true;

      if (aIde == null) aIde = new Ide(aRootMgr, false, false);
    }
  }

  public final RootTaskManager getRootTaskManager() {
    return aRootMgr;
  }

  public void ClearNativeHandle() {
    pCppJSbxObject = 0;
  }

	public final int GetNativeHandleInt() {
		return ipSjJavaScriptObject;	
	}

  /**
   * Returns null when the calling thread has no root task manager registered.
   */
  public static JavaScript GetMyJavaScript() {
    RootTaskManager pRootTaskManager =
      RootTaskManager.getRootTaskManagerForThread();

    return pRootTaskManager != null ?
             (JavaScript) pRootTaskManager.getJavaScript() :
             null;
  }

  //-----------------------------------------------
  // Native JavaScript interface
  public void SetRoot(Object pRootObj) {
    // The wrappers made here belong to this instance, also on the browser's own thread.
    boolean bRegister = RootTaskManager.getRootTaskManagerForThread() == null;
    // Registers only when the thread has none, so an existing registration is kept and only the
    // temporary one is removed at the end.
    if (bRegister) RootTaskManager.addRootTaskManagerForThread(aRootMgr);

    // Any other type, including null, leaves the root object and runtime as they were.
    if (pRootObj instanceof JSbxObject)
      implSetRoot(((JSbxObject) pRootObj).getJSNativeWrapperObj());
    else if (pRootObj instanceof BaseObj)
      implSetRoot((BaseObj) pRootObj);

    if (bRegister) RootTaskManager.removeRootTaskManagerForThread(aRootMgr);
  }

  /**
   * Replaces the runtime on every call, so a runtime fetched earlier through getRuntime no longer
   * matches the root.
   */
  public void implSetRoot(BaseObj pRootObj) {
		this.pRootObj = pRootObj;

		aRootMgr.setRootObj(this.pRootObj);

		pRunTime = new NativeRunTime(this, this.pRootObj, aRootMgr);
  }

  public String GetLastErrorString() {
    return "<unknown>";
  }

  /**
   * Clears dynamic variables on the root and then on the object held by its document property. It
   * returns early when that value is not an object, and a JSException while reading it is ignored.
   */
  private static void implClrRootObject(BaseObj pRootObj) {
	  
      // first delete the dynamic properties from the object
      pRootObj.ClrAllDynVars();
      // delete the dynamic properties from the document object
      IpRef aIpRef = new IpRef();

      if (pRootObj.getRef(aIpRef, Ip.aDocumentId)) {
	  try {
	      AtomUnion aDocument = new AtomUnion();

	      pRootObj.getValue(aIpRef, aDocument);

	      if (aDocument.getType() != AtomUnion.OBJECT)
		  return;

	      Object o = aDocument.getObject();

	      if (o instanceof BaseObj) {
		  ((BaseObj)o).ClrAllDynVars();
	      }
	  }
	  catch (JSException e) {
	  }
      }
  }

  public void ChangeAndClrRoot(Object pNewRoot) {
	  // The manager is cleared before the old root is emptied and the new one is set.
	  aRootMgr.Clr();
	  boolean bRegister = RootTaskManager.getRootTaskManagerForThread() == null;
	  // Registering here spans the whole swap, so the nested SetRoot sees a manager for the thread
	  // and does not register or remove it again.
	  if (bRegister) RootTaskManager.addRootTaskManagerForThread(aRootMgr);

	  // A null root skips the clearing, and SetRoot(null) then installs nothing.
	  if (pNewRoot != null) {
      Object classData = null;
	
		if (pNewRoot instanceof JSbxObject) {
			classData = pNewRoot;
		    JSbxObject pJS = (JSbxObject)pNewRoot;
		    implClrRootObject(pJS.getJSNativeWrapperObj());
		} else if (pNewRoot instanceof BaseObj) {
			BaseObj pBaseObj = (BaseObj)pNewRoot;
			implClrRootObject(pBaseObj);
      classData = pBaseObj.getClassData();
		}

      // set the opener to null
      if (classData != null && 
          classData instanceof window)

        ((window)classData).setopener(null);

    }

	// Set new root
	SetRoot(pNewRoot);	

	if (bRegister) RootTaskManager.removeRootTaskManagerForThread(aRootMgr);
  }

  /**
   * The else belongs to the inner if. When forced, or when called from a thread other than the
   * last task's, the first task and its dependents end. From that same thread only the dependent
   * tasks end, so the running script is kept. With no first task nothing happens.
   */
  public void StopAllPendingAndNoneRecursiveScripts(boolean bForce) {
    Task aFirstTask = aRootMgr.getFirstTask();

    if (aFirstTask != null)
      if (bForce || pLastThread != Thread.currentThread())
        aRootMgr.getResource().getTaskManager().
            terminateTaskAndDepTasks(aFirstTask);
      else
        aRootMgr.getResource().getTaskManager().
            terminateDependendTasks(aFirstTask);
  }

  public void DoStopJavaScriptEnvironment() {
  }

  /**
   * Returns false when the ID was never registered or has already been removed by
   * taskDoneCallback.
   */
  public boolean StopThreadWithCallbackID(int nCallbackID) {
    Task aTask = getTaskForCallbackID(nCallbackID);

    if (aTask != null) {
      aRootMgr.getResource().getTaskManager().terminateTaskAndDepTasks(aTask);

      return true;
    }

    return false;
  }

  /**
   * taskDoneCallback passes 0 for success with the result string, and -1 for failure with the
   * error number, messages and line and column.
   */
  public native void DoCallback(int nDoCallback, String aString, 
																int nCallbackID,
																int nErrNum, String aErrMsg1, String aErrMsg2, 
																String sourceCode, int lineNo, int charNo
																);


  public native image CreateImage(int width, int height);

  //-----------------------------------------------
  // Native JavaScript interface
  public int CreateAndRunModuleAsync(
      String aModName, String aSourceCode, int nCallbackID,
      boolean bDebugFlag
												 ) {
    // Always returns 0. The outcome arrives later through taskDoneCallback, keyed by nCallbackID.
    aRootMgr.startCompileAndRunTask(aModName, aSourceCode, 0, this,
        nCallbackID);

    return 0;
  }

  public int DoExecuteAsync(String aSourceCode, Object pThisObj,
      int nCallbackID, boolean bFirstModule) {

    // The snippet runs as a module without a name; pThisObj and bFirstModule are not used.
    aRootMgr.startCompileAndRunTask("", aSourceCode, 0, this,
        nCallbackID);

    return 0;
  }

  // ----------------------------------------------------------------
  // TaskDoneHandler interface
  // ----------------------------------------------------------------
  public void taskDoneCallback(int iType, Object pRetObj,
																int nCallbackID, Throwable pExc) {
    // An ID of -1 was never registered by taskRegister and gets no callback.
    if (nCallbackID == -1) return;

    switch (iType) {
      case 2: {
        // A result that is not a String is reported as an empty string.
        String aRetStr = "";

        if (pRetObj != null && pRetObj instanceof String) {
          aRetStr = (String)pRetObj;
        }

        // The entry is dropped before the native call, so StopThreadWithCallbackID returns false
        // for this ID from then on.
        removeCallbackID(nCallbackID);
        DoCallback(0, aRetStr, nCallbackID, 0, "", "", "",
                    0, 0);

        break;
      }

      case 3:
      case 4:
      case 5: {
        removeCallbackID(nCallbackID);

        // These defaults reach DoCallback unchanged when the exception is not a JSException.
        int rc = -1;
        String aErrMsg1 = "";
        String aErrMsg2 = "";
        String aResultStr = "";
        int ln = -1, cp = -1;

        if (pExc instanceof JSException) {
          JSException jsExc = (JSException)pExc;

          rc = jsExc.getError();

          aErrMsg1 = jsExc.getMsg1();
          aErrMsg2 = jsExc.getMsg2();

          Object o = jsExc.getModuleInfo();

          String aSourceCode = jsExc.getSourceCode();

          String fileName = null;
          Module pModule = null;

          if (o != null) {
            if (o instanceof Module) {
              pModule = (Module) o;
              fileName = pModule.getName();

              // The exception's source is replaced by the module's own source unless the module
              // name is an empty string.
              if (fileName == null || fileName.length() > 0)
                aSourceCode = pModule.getSource();

            } else if (o instanceof String) {
              fileName = (String)o;
            }
          }

          int nErrPos = jsExc.getStartPos();
          // If no line start is greater than the error offset, both values stay 0.
          ln = 0;
          cp = 0;

          // Maps the error offset to line and column. With line starts {0,10,25} and offset 12,
          // the first start above 12 is at index 2, giving line 1 and column 2. The last entry
          // lies one past the end of the source, so an offset on the last line maps too.
          int aLineStarts[] = pModule == null ? Module.createLineStartArray(aSourceCode) : pModule.getLineStartArray();
          int n = aLineStarts.length;

          for (int i = 0; i < n; i++) {
            if (aLineStarts[i] > nErrPos) {
              ln = i - 1;
              cp = nErrPos - aLineStarts[i - 1];
              break;
            }
          }

          // For example, "12;page.html" reports "page.html" and shifts the line by 12. An
          // unparsable offset adds 0, and a name without ';' leaves the result string empty.
          if (fileName != null && fileName.length() > 0) {
            // the name has the form "<line offset>;<name>"
            int nPos = fileName.indexOf(';');

            if (nPos != -1) {
              aResultStr = fileName.substring(nPos+1);

              String sOfs = fileName.substring(0, nPos);
              int nOfs = 0;

							try {
								nOfs = Integer.parseInt(sOfs);
							} catch (NumberFormatException e) {}
							
              ln += nOfs;
            }
          } else if (pModule != null) {
            aResultStr = pModule.getSource();
          } else if (aSourceCode != null && aSourceCode.length() > 0) {
            aResultStr = aSourceCode;
          } else {
            aResultStr = "error: " + pExc;
          }
        } else {
          aResultStr = "error: " + pExc;
        }

        // The source-code argument is always passed as an empty string; the text travels in
        // aResultStr instead.
        DoCallback(-1, aResultStr, nCallbackID,
                              rc, aErrMsg1, aErrMsg2, "", ln, cp);

        break;
      }
    }
  }

  public void taskInitCallback() {
    pLastThread = Thread.currentThread();
  }

  public void taskRegister(int nCallbackID, Task aTask) {
    // IDs of -1 are not tracked, matching the early return in taskDoneCallback.
    if (nCallbackID != -1) addCallbackID(nCallbackID, aTask);
  }

  // ----------------------------------------------------------
  // Callback support for terminate
  // ----------------------------------------------------------
  static final void addCallbackID(int nCallbackID, Task aTask)
  {
    // A duplicate ID is appended again. Lookups and removals act on the first match only.
    aCallbackVector.addElement(new CallbackInfo(nCallbackID, aTask));
  }

  private static final Task getTaskForCallbackID(int nCallbackID)
  {
    int nCount = aCallbackVector.size();

    for (int i = 0; i < nCount; i++) {
      CallbackInfo aCBInfo = (CallbackInfo)aCallbackVector.elementAt(i);

      if (aCBInfo.nCallbackID == nCallbackID) {
        return aCBInfo.aTask;
      }
    }

    return null;
  }

  private static final void removeCallbackID(int nCallbackID)
  {
    int nCount = aCallbackVector.size();

    for (int i = 0; i < nCount; i++) {
      CallbackInfo aCBInfo = (CallbackInfo)aCallbackVector.elementAt(i);

      if (aCBInfo.nCallbackID == nCallbackID) {
        aCallbackVector.removeElement(aCBInfo);
        break;
      }
    }
  }

  /**
   * Parallel arrays indexed by class ID, with iClassCount used slots. Entries for one ID are
   * written together by addClass.
   */
  private Object[] aClassRepresentingObjectTab = new Object[10];
  private BaseClass[] aJSClassTab = new BaseClass[10];
  private CtorAccess[] aCtorTab = new CtorAccess[10];
  private int iClassCount;

  /**
   * Compares by identity, not equals, and returns the class ID or -1.
   */
  public int searchClass(Object o) {
    for (int i = 0; i < iClassCount; i++)
      if (o == aClassRepresentingObjectTab[i])
        return i;

    return -1;
  }

  /**
   * classId must be an ID returned by addClass; -1 from searchClass would fail on the array index.
   */
  public void assignClass(BaseObj obj, int classId) {
    obj.setClass(aJSClassTab[classId]);
    obj.setCtor(aCtorTab[classId]);
  }

  /**
   * Does not check for duplicates. With 10 slots, adding ID 9 raises the count to 10, which
   * triggers growth to 20 before ID 9 is stored.
   */
  public int addClass(Object o, BaseClass aJSClass) {
    int id = iClassCount;
    iClassCount++;

    if (iClassCount >= aClassRepresentingObjectTab.length)
      expandClassTabArrays();

    aClassRepresentingObjectTab[id] = o;
    aJSClassTab[id] = aJSClass;
    
    // Each class gets its own RTLFunction, prepared as a constructor for that class and stored
    // under the same ID.
    RTLFunction pCtor= new RTLFunction(aRootMgr,
                                       0, aJSClass);
    pCtor.prepareAsCtor( aJSClass);
    aCtorTab[id]= pCtor;
    
    return id;	
  }

  /**
   * Grows all three arrays by 10 and copies the existing entries, so IDs stay valid.
   */
  private final void expandClassTabArrays() {
    int n = aClassRepresentingObjectTab.length;

    Object[] aObjTab = new Object[n + 10];
    System.arraycopy(aClassRepresentingObjectTab, 0, aObjTab, 0, n);

    aClassRepresentingObjectTab = aObjTab;

    BaseClass[] aC = new BaseClass[n + 10];
    System.arraycopy(aJSClassTab, 0, aC, 0, n);

    aJSClassTab = aC;

    CtorAccess[] aCtor= new CtorAccess[ n+10];
    System.arraycopy(aCtorTab, 0, aCtor, 0, n);

    aCtorTab= aCtor;
  }

  /**
   * It takes a single String, so the JVM does not treat it as a program entry point. It only loads
   * the named native library.
   */
  public static void main(String aDllName) {
    System.loadLibrary(aDllName);
  }
}

/**
 * Pairs a callback ID with its task for the static callback vector.
 */
class CallbackInfo
{
  Task aTask;
  int  nCallbackID;

  public CallbackInfo(int nCallbackID, Task aTask)
  {
    this.aTask = aTask;
    this.nCallbackID = nCallbackID;
  }
}
