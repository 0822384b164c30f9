/*
 * Callbacks that DbgCore and its event dispatcher use to show source, the current thread, watches
 * and the step position, and to signal that the VM is suspended.
 */
package com.ElmeRen.jspDebugger;

import com.sun.jdi.ThreadReference;

import java.io.IOException;

public interface IUiMngr	
{


	public void	showSource( String sourcefile,	 int lineno )
	  throws	IOException;

	public	void showCurThread( ThreadReference curThread ) ;
	public	void updateWatch( ThreadReference curThread ) ;

	/**
	 * The line number given here is one below JDI's, because the dispatcher subtracts 1 before
	 * calling.
	 */
	public	void		setStepPos( String sourcefile , int lineno )
	  throws	IOException;

	public	void	 notifySuspended( )			  ;



}
