package com.ElmeRen.jspDebugger;

import java.io.FilenameFilter;

import javax.swing.JScrollPane;

/**
 * Builds a fresh tree over the current source directories.
 */
public class SrcSelectTree	
{
	private final SourceSelector selector;


	public	 SrcSelectTree( SourceSelector selector , IUiMngr	ui , FilenameFilter filter )
	{
		
		this.selector = selector;
		
		// The root has an empty path, so its children's paths are just their names.
		tree=new ExpTree( new SrcSelectTree$DirTND(selector.getSrcDirs( ), "rootdir", "", ui, filter  )  );
	
	}

	private ExpTree	tree	
	  ;

	public JScrollPane getTree(  )
	{
		// A new scroll pane is made on every call.
		return	new JScrollPane( tree )	;
	}

}
