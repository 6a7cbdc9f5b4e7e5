/*
 * Interpreter object whose class data is a native JSbxObject. Unknown property names are resolved
 * on demand through queryProperty, by element name for array wrappers or by GetObject otherwise.
 * Indexed reads go through getCppIndexValue. Child objects come back as their interpreter
 * wrappers, and applets come back as the Java applet. Assigning to an option slot of a select is
 * sent to the native setoption instead of being stored.
 */
package valnotia.ne;

import valnotia.js.base.Identifier;
import valnotia.js.base.JSException;
import valnotia.js.ip.BaseObj;
import valnotia.js.ip.IpRef;
import valnotia.js.ip.RootTaskManager;
import valnotia.js.ne.OptionData;
import valnotia.memory.AtomUnion;
import valnotia.memory.UnionAccess;

/**
 * The interpreter object wrapping a native JSbxObject.
 *
 * @see			JSbxObject
 *
 */

public class NeBaseObj extends BaseObj
{
  public NeBaseObj(RootTaskManager pRootMgr, JSbxObject pJS)
	{
	  super(pRootMgr);

		this.setClassData(pJS);
		bQueryProperty = true;

    // Decided once at construction, this chooses whether names are looked up as array elements or
    // as named child objects.
    bJSbxArrayObject = pJS instanceof JSbxArrayObject;
	}

	public void setValue(IpRef aIpRef, UnionAccess pValue) 
		throws JSException
	{
		// extra case for setting an option of a select element

		if (aIpRef.iRefUserData == 1)
		{
			Object o = getClassData();

			if (o instanceof select)
			{
				select pSelect = (select)o;

				int index = aIpRef.iRefIndex;
				int nType = pValue.getType();

				if (nType == AtomUnion.OBJECT)
				{
					Object pObj = pValue.getObject();

					if (pObj == null)
					{
						pSelect.setoption(index,
															 "",
															 "",
															 false,
															 false);
						return;
					}

					if (pObj instanceof BaseObj)
					{
						Object pObjClassData = ((BaseObj)pObj).getClassData();

						if (pObjClassData instanceof OptionData)
						{
							OptionData pOpData = (OptionData)pObjClassData;
							pSelect.setoption(index,
																 pOpData.aOptionText,
																 pOpData.aOptionValue,
																 pOpData.bDefaultSelected,
																 pOpData.bSelected);

							return;
						}
					}
				}
			}
		}

		super.setValue(aIpRef, pValue);
	}

	/**
	 * Returns the ID of a newly created property holding the resolved object, or -1 when the class
	 * data is null or no object is found.
	 */
	protected int queryProperty(Identifier aIdentifier) {
		JSbxObject pClassData = (JSbxObject)getClassData();

		if (pClassData != null) {
			JSbxObject pJS = null;

      if (bJSbxArrayObject)
        pJS = ((JSbxArrayObject)getClassData()).
                              getElement_String(aIdentifier.getString());
      else {
        String sIdent = aIdentifier.getString();

        // The name StarOne is resolved through GetBaseObject rather than GetObject, and its
        // property is created with flag value 8 instead of 40.
        if (sIdent.equals("StarOne")) {
          BaseObj pBaseObj = pClassData.GetBaseObject(sIdent);

          if (pBaseObj != null) {
            AtomUnion aU = new AtomUnion(pBaseObj);

  				  return newRTLObjectProperty(aIdentifier, aU,
                                    8, AtomUnion.OBJECT);
          }
        }

  			pJS = pClassData.GetObject(sIdent);
      }

			if (pJS != null)
			{
				AtomUnion aU;

				if (pJS instanceof applet)
				{
					applet pApplet = (applet)pJS;
					aU = new AtomUnion(pApplet.getJavaApplet());
				}
				else
					aU = new AtomUnion(pJS.getJSNativeWrapperObj());

			  return newRTLObjectProperty(aIdentifier, aU,
                                    40, AtomUnion.OBJECT);
			}
		}

		return -1;
	}	

	/**
	 * The class data must be a JSbxArrayObject. A missing element yields a null object rather than
	 * an error.
	 */
	protected void getCppIndexValue(int nIndex, UnionAccess aValue)
	{
		JSbxObject pJS = ((JSbxArrayObject)getClassData()).getElement(nIndex);
    
		if (pJS == null) {
			aValue.setObject(null);
			return;
		}

		if (pJS instanceof applet)
		{
			applet pApplet = (applet)pJS;
			aValue.setObject(pApplet.getJavaApplet());
			return;
		}
		
		aValue.setObject(pJS.getJSNativeWrapperObj());
	}
	
}
