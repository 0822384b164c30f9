/*
 * Holds the ordered list of source directories shown in a JList and rebuilds the source tree in
 * the given panel whenever that list changes. Directories are added through the chooser opened
 * from the popup menu or through addSrcLocation, and removed through the popup's remove item or
 * removeSrcLocation. Each change re-renders the list and calls srcChanged. resolveSrc looks up a
 * relative file name across the directories in list order.
 */
package com.ElmeRen.jspDebugger;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public final  class	SourceSelector
{
	final JList			list			= new JList( );
	private final		JScrollPane		scrollPane= new  JScrollPane( list );
	/**
	 * Elements are File objects, and their order sets the lookup priority in resolveSrc.
	 */
	final	List		srcLocations	= new ArrayList( )					;
	/**
	 * Suffix that ExtensionFilter compares against lower-cased file names.
	 */
	final String		fileExt;
	private final UIManager	ui		;
	private final JPanel panel;
	

	public	SourceSelector(  UIManager	_ui , JPanel panel,  String	_fileExt )
	{

		ui		= _ui;
		
		this.panel = panel;	
		

		fileExt	= _fileExt;
		list.addMouseListener( new PopupListener(  this ) );

	}

	/**
	 * Only directories can be chosen. On cancel nothing changes.
	 */
	public final	void	 usrChooseSrc( )
	{
		final	JFileChooser	 chooser	= new JFileChooser( );

		chooser.setFileSelectionMode( JFileChooser.DIRECTORIES_ONLY );

		int	rv=	chooser.showOpenDialog( list );

		File r=	  chooser.getSelectedFile( );

		if	(  JFileChooser.APPROVE_OPTION== rv && null!= r ) 
		{
			addSrcLocation( r );
			srcChanged();
			renderList(   );
		}
	}

	public final	JScrollPane 	getPane( )
	{
		return scrollPane;
	}

	public	void	renderList( )
	{
		list.setListData( srcLocations.toArray( )  );
	}

	/**
	 * Returns a new Vector holding the same File objects, so adding to or removing from it leaves
	 * srcLocations unchanged.
	 */
	public   Vector	 getSrcDirs( )
	{
		final Vector r= new Vector( )		  
		;

		for	 (  ListIterator	pit= srcLocations.listIterator( )
			;	pit.hasNext( ) ; 
		)
		{
			r.add(   pit.next( ) );
		}
		return	r;
	}

	public void	addSrcLocation( final File	dir  )
	{
		srcLocations.add( dir );
		renderList(   );
		srcChanged();
	}

	public void	removeSrcLocation(  final String	_dir )
	{
		File	dir	    = new File( _dir );

		// Uses File.equals, so the string must yield the same abstract path as the stored File.
		// Only the first match is removed, and the loop stops at once so the iterator never sees
		// the change.
		for	( ListIterator pit= srcLocations.listIterator( ) ; pit.hasNext( )
		  ; 
		)
		{
			File	srcDir;
			if	  (  ( srcDir= (File)pit.next( ) ).equals( dir ) )
			{
				srcLocations.remove(  srcDir );
				break;
			}

		}

		renderList(   );
		srcChanged();

	}

	/**
	 * Returns the first non-directory file named fname under a source directory, checking
	 * directories in list order, or null if none has it. For example, if A and B both hold x.jsp,
	 * A/x.jsp wins.
	 */
	public	File	resolveSrc( String fname )
	{
		for	( Iterator pit= srcLocations.iterator(	) ; pit.hasNext( );  ) 
		{
			File	fdir= (File)pit.next( ),	rf;

			if	( (rf=new File( fdir, fname )).exists( ) && !rf.isDirectory( ) )
			{
				return	rf;
			}
		}

		return	null;
	}

	// rebuilds the source tree from the current source locations
	public	void srcChanged()
	{
		SrcSelectTree tree = new SrcSelectTree(this, ui  ,  new ExtensionFilter( this   )  );

		// A fresh tree replaces the old one, so nodes expanded earlier start out collapsed again.
		panel.removeAll();
		panel.add( tree.getTree() );
		panel.updateUI();
	}
}
