/*
 * Removes the source location at a fixed row index, then re-renders the list and rebuilds the
 * source tree.
 */
package com.ElmeRen.jspDebugger;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class	RemoveListener	implements  ActionListener 
{
	/**
	 * This index was captured when the popup was built, and it must still be valid in srcLocations
	 * when the action fires.
	 */
	final	private int		row;
	private final PopupListener	popup;

	RemoveListener(	  final PopupListener popupListener    , final int _row	)
	{
		popup= popupListener;
		row= _row;
	}

	public	void		actionPerformed( final ActionEvent	e	)
	{
		popup.selector.srcLocations.remove( row );
		popup.selector.renderList(   );
		popup.selector.srcChanged();
	}
}
