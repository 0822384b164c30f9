/*
 * Operations a source view offers: naming its file class and component, scrolling, listing and
 * toggling breakpoint lines, and marking the step line. The breakpoint methods may fail with JDI's
 * AbsentInformationException or Swing's BadLocationException.
 */
package com.ElmeRen.jspDebugger;

import com.sun.jdi.AbsentInformationException;

import java.util.Enumeration;

import javax.swing.JComponent;
import javax.swing.text.BadLocationException;

interface SourceUI	
{

	public String	getUiFileClass(  ) ;
	public JComponent		getPane(  )		;

	public void scrollTo( int lineno ) ;

	public Enumeration	getBreakLines(  ) ;

	public	void		stepAt( int lineno	)  ;
	
	void softwareAddBreakPoint(int lineno) throws AbsentInformationException, BadLocationException;

	void softwareRemoveBreakPoint(int lineno)  throws AbsentInformationException, BadLocationException ;



}
