/*
 * When the tree selection changes, tells the last node of the selected path to show its source if
 * that node is an ExpTree.bjTreeNode. Any other node is ignored.
 */
package com.ElmeRen.jspDebugger;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

class	SelectionListener	implements	TreeSelectionListener 
{
	private final ExpTree			tree;

	SelectionListener( final ExpTree	_tree	 )
	{
		tree= _tree;
	}

	public	void	valueChanged( final		TreeSelectionEvent e	)
	{

		Object node = e.getPath( ).getLastPathComponent( );


		if  (! ( node	instanceof  ExpTree.bjTreeNode)	) return;

		((ExpTree.bjTreeNode)node).showSource(  );
	}


}
