/*
 * Builds an ExpTree of source files from the selector's directories and fills it lazily. Each
 * DirTND holds every File that shares one relative path across the source directories, so
 * same-named subdirectories under different roots merge into one node. Children are built on the
 * first expand or child-count query, and the filter decides which directories and files are kept.
 * Selecting a node that stands for a file asks the UI to show it by its relative path.
 */
package com.ElmeRen.jspDebugger;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JScrollPane;

public class SrcSelectTree	
{
	private final SourceSelector selector;


	public	 SrcSelectTree( SourceSelector selector , IUiMngr	ui , FilenameFilter filter )
	{
		
		this.selector = selector;
		
		// The root merges all source directories under the name "rootdir" with an empty path, so
		// child paths get no leading slash.
		tree=new ExpTree( new DirTND(selector.getSrcDirs( ), "rootdir", "", ui, filter  )  );
	
	}

	private ExpTree	tree	
	  ;

	public JScrollPane getTree(  )
	{
		return	new JScrollPane( tree )	;
	}


	public static class DirTND	   extends	ExpTree.bjTreeNode 
	{
		private final Vector	files;
		private final String	name;
		private final String	path;
		/**
		 * Set on the first expand call, so children are built only once.
		 */
		boolean	expanded= false;
		private final IUiMngr	ui;
		private final FilenameFilter 	filter;	

		public DirTND( Vector _files, String _name, String _path , 
					IUiMngr _ui  ,  FilenameFilter   _filter   )
		{
			filter	= _filter;

			files	=_files;
			name	= _name;
			path	= _path;

			ui	= _ui ;
		}


		protected  void	expand( )               
		{
			if	( !expanded		)
			{
				expanded=  true;
			}
			else
			{
				return;
			}

			// A single-file node gets no children.
			if	( isLeaf( )	) return;

			// group entries of the same name found in any of the directories
			Hashtable tab= new Hashtable( );

			// Entries with the same name from several directories go into one Vector. For example,
			// A/web and B/web become one "web" node holding both.
			for	 (  int i= 0 ; i < files.size( )	; i++ )			   
			{
				File	file= (File)files.get( i );		   

				if	(  null==	file ) continue;	

				String[] names=file.list( filter );

				// File.list returns null when the File is not a directory or cannot be read, so
				// such entries add nothing.
				if	( null==	names ) continue;

				for	 (  int j= 0	; j	< names.length	; j++ )
				{
					String entryName=	names[    j	]	;   


					Vector entries;
					if	(null	==	(entries= (Vector)tab.get( entryName )) ) 
					{
						entries= new Vector( );
					}			

					entries.add( new File( file , entryName )		);                    

					tab.put( entryName , entries );
				}
			}                      


			// Hashtable key order is unspecified, so children appear in no fixed order.
			for	 (   Enumeration	en= tab.keys( )	; en.hasMoreElements(  )  ;	)
			{
				String member=   (String)en.nextElement(	  )	;
				Vector entries=	(Vector)  tab.get( member )  ;

				// For example, path "web" with member "a.jsp" gives "web/a.jsp", while at the root
				// the empty path gives just "a.jsp".
				String newPath= ( path.isEmpty( ) ? "" :  path + "/"   )	 + member;

				add( new DirTND( entries , member  , newPath , ui , filter ) )
				  ;

			}
		}

		public	void	showSource( )
		{

			// Folder nodes show nothing; only nodes whose first File is a regular file reach
			// showSource.
			if	 ( files.isEmpty( ) || ((File)files.firstElement( )  ).isDirectory( )		) return;

			try
			{
				ui.showSource( path , -1  );
			}
			catch	(  java.lang.Exception ex )
			{
				System.out.println( "src sel tree: cant' show source "
				  + path + " :::"  + ex );

				ex.printStackTrace( );
			}

		}


		public	int	getChildCount( )
		{
			// JTree queries the child count while drawing, so this call loads children on demand
			// even before the expand listener fires.
			expand( );
			return	super.getChildCount( );
		}


		public	boolean	isLeaf( )
		{
			// A node is a leaf only when it holds exactly one File and that File is not a
			// directory.
			if
			  ( files.size(	 )
			  ==	1	&& !((File)files.firstElement( ) ).isDirectory(	 )
			)
			{
				return	true;
			}
			else
			{
				return	false;
			}
		}

		public	String	toString( )
		{

			return	name;
		}
	}
}
