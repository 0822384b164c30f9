/*
 * JTree whose bjTreeNode nodes build their children just before they expand, through
 * ExpandListener, and show their source when selected, through SelectionListener.
 */
package com.ElmeRen.jspDebugger;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

public class ExpTree	extends	JTree 
{

	public ExpTree( bjTreeNode	root )
	{
		super( root );


		addTreeWillExpandListener( new ExpandListener( this  ) );
		addTreeSelectionListener(  new SelectionListener( this  ) )
		;
	}

	public abstract static class   bjTreeNode	extends DefaultMutableTreeNode
	{

		protected abstract	void	expand(  ) 
		  ;

		public	abstract void	showSource(  ) ;

	} // class bjTreeNode

}
