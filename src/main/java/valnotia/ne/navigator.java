package valnotia.ne;

/**
 * Browser information supplied by native code.
 */
public class navigator extends JSbxObject
{
/**
 * JS wrapper object for the navigator object of NS
 */

public navigator(long nObject)
{
	super(nObject);
}

public native String getappCodeName();
public native String getappName();
public native String getappVersion();
public native String getuserAgent();

/**
 * Both lists come back as native arrays of mimeType and plugin objects.
 */
public native JSbxArrayObject getmimeTypes();
public native JSbxArrayObject getplugins();

public native boolean javaEnabled();
public native boolean taintEnabled();
}
