package com.ElmeRen.jspDebugger;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Shows the add/remove popup for the source directory list on a right mouse press.
 */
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

		if	( (modifiers &	InputEvent.BUTTON3_MASK  )  != 0 )
		{
			Point p   =	 new Point( e.getX( ), e.getY( )  );

			// Gives -1 for an empty list. Otherwise it gives the nearest row, even for a click
			// below the last entry.
			int	row	= selector.list.locationToIndex( p );

			JPopupMenu menu		   =  new JPopupMenu(
			  "Source Selection" );

			JMenuItem	mi   = new JMenuItem( "Add path" )
			;
			mi.addActionListener( new AddPathListener( this ) );
			menu.add( mi );

			if	(  row>= 0 ) 
			{

				JMenuItem	mi1
				  = new JMenuItem( "Remove "
				  + selector.srcLocations.get( row ) );

				menu.add( mi1 );

				// The row is captured now and removed by index when the item is chosen.
				mi1.addActionListener( new RemoveListener( this ,   row ) );


			}

			menu.pack(	 );
			menu.show( selector.list, e.getX( ), e.getY( )	);

		}
	}
}
