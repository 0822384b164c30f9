/*
 * Menu action that asks the SourceSelector behind the given PopupListener to let the user pick
 * another source directory.
 */
package com.ElmeRen.jspDebugger;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class	AddPathListener	implements	ActionListener 
{

	private final PopupListener	popup;

	AddPathListener( PopupListener popupListener )
	{
		this.popup = popupListener;
	}

	public	void
	actionPerformed( final ActionEvent	e   )
	{
		popup.selector.usrChooseSrc( )  ;
	}

}
