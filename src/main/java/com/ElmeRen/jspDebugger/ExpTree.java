package com.ElmeRen.jspDebugger;

import javax.swing.JTree;

/**
 * Tree whose nodes build their children on expansion and show their source when selected.
 */
public class ExpTree	extends	JTree 
{

	public ExpTree( ExpTree$bjTreeNode	root )
	{
		super( root );


		addTreeWillExpandListener( new ExpandListener( this  ) );
		addTreeSelectionListener(  new SelectionListener( this  ) )
		;
	}

}
