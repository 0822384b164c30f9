/*
 * Keeps every directory so the tree can descend into it, plus any file whose lower-cased name ends
 * with the selector's fileExt. Matching is therefore case-insensitive only when fileExt itself is
 * lower case.
 */
package com.ElmeRen.jspDebugger;

import java.io.File;
import java.io.FilenameFilter;

class	ExtensionFilter	   implements		FilenameFilter 
{
	
	private final SourceSelector selector;
	
	ExtensionFilter( final SourceSelector selector )
	{
		this.selector = selector;
		
	}

	public	boolean	
	accept( final File __dir , final String fileName )
	{
		if	( (new File( __dir, fileName )).isDirectory( )  ) return	true;

		if	 (   fileName.toLowerCase( ).endsWith( selector.fileExt )  ) 
		{
			return	true;
		}
		else
		{
			return	false;
		}
	}
}
