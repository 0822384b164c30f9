package com.ElmeRen.jspDebugger;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Tree node that builds its children lazily in expand() and can show its own source.
 */
public abstract class   ExpTree$bjTreeNode	extends DefaultMutableTreeNode
{

	protected abstract	void	expand(  ) 
	  ;

	public	abstract void	showSource(  ) ;

}
// class bjTreeNode
