/*
 * Before a tree path expands, asks its last node to build its children if that node is an
 * ExpTree.bjTreeNode. Other node types are ignored, and collapsing does nothing.
 */
package com.ElmeRen.jspDebugger;

import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;

class	ExpandListener	implements 	  TreeWillExpandListener 
{

	private final	ExpTree	tree;


	ExpandListener( final	ExpTree	_tree )
	{
		this.tree= _tree;

	}

	public	void treeWillExpand( final TreeExpansionEvent tEvent )
	{

		Object node =     tEvent.getPath( ).getLastPathComponent( );
		if
		  ( node	instanceof ExpTree.bjTreeNode	)
		{

			((ExpTree.bjTreeNode)node).expand()
			;

		}

	}

	public	void	treeWillCollapse( final TreeExpansionEvent	tEvent )
	{
	}


}
