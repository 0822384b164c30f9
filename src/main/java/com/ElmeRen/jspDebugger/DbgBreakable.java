/*
 * Contract for setting, clearing and querying breakpoints by source name and line, where add and
 * remove may fail with AbsentInformationException.
 */
package com.ElmeRen.jspDebugger;

import com.sun.jdi.AbsentInformationException;

public interface DbgBreakable
{
	
	public	void	addBreakPoint( String sourcefile, int lineno ) throws AbsentInformationException ;
	public	void	removeBreakPoint( String sourcefile, int lineno ) throws AbsentInformationException ;
	public	boolean	hasBreakPointAt( String sourcefile, int lineno ) ;
	
}
