package valnotia.js.ip;

import valnotia.js.base.JSException;

/** A function of a module (or the module body, which ends at -1) and its statements. */
public class SourceFunction
{
	private Module		pModule;
	private String		sName;
	private int			iStart;
	private int			iEnd;
	/**
	 * Filled by Module while it visits the parsed tree.
	 */
	CodeBlock			pCodeBlock = new CodeBlock();

	SourceFunction( Module pModule, String sName, int iStart, int iEnd )
	{
		this.pModule = pModule;
		this.sName = sName;
		// Offsets in the module source; the end is -1 for the module body.
		this.iStart = iStart;
		this.iEnd = iEnd;
	}

	public int getStartInModuleSource()
	{
		return iStart;
	}

	public int getEndInModuleSource()
	{
		return iEnd;
	}

	public CodeBlock getCodeBlock() throws JSException
	{
		return pCodeBlock;
	}

	Module getModule()
	{
		return pModule;
	}

	String getName()
	{
		return sName;
	}
}
