/*
 * Right-button handler for the source-directory list. It builds a popup with an "Add path" item
 * and, when the press lands on a row, a "Remove" item for that row. Each item's listener reaches
 * back through selector.
 */
package com.ElmeRen.jspDebugger;

import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

class	PopupListener	   extends	MouseAdapter
{
	final SourceSelector selector;
	
	PopupListener(  SourceSelector _selector )
	{
		this.selector = _selector;
	}

	
	public	void	mousePressed(  final MouseEvent	e	)
	{

		final	int	 modifiers	= e.getModifiers( );

		// Only the third mouse button opens the menu; presses of any other button are ignored.
		if	( (modifiers &	InputEvent.BUTTON3_MASK  )  != 0 )
		{
			// A press below the last row still maps to the nearest row. -1, which leaves out the
			// remove item, comes only from an empty list.
			int	row	= selector.list.locationToIndex( e.getPoint( ) );

			JPopupMenu menu		   =  new JPopupMenu(
			  "Source Selection" );

			JMenuItem	addItem   = new JMenuItem( "Add path" )
			;
			addItem.addActionListener( new AddPathListener( this ) );
			menu.add( addItem );

			if	(  row>= 0 ) 
			{

				JMenuItem	removeItem
				  = new JMenuItem( "Remove "
				  + selector.srcLocations.get( row ) );

				menu.add( removeItem );

				// The row is captured now, so the remove action targets the row that was under the
				// pointer when the menu opened.
				removeItem.addActionListener( new RemoveListener( this ,   row ) );


			}

			menu.pack(	 );
			menu.show( selector.list, e.getX( ), e.getY( )	);

		}
	}
}
