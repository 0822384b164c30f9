/*
 * Keeps the breakpoint state for one attached VM and turns it into JDI breakpoint requests.
 * breakPoints maps a source name to its line numbers, and requests maps "class:line" keys to the
 * BreakpointRequests created for them. Adding or removing a breakpoint first updates breakPoints,
 * then acts on each loaded class whose name equals the source name or starts with it plus "$".
 * Classes loaded later are handled by EventDispatcher, which reads breakPoints on class prepare
 * events. The constructor starts that dispatcher, and step relies on curThread, which the
 * dispatcher sets whenever a breakpoint or step event suspends the VM.
 */
package com.ElmeRen.jspDebugger;

import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.Location;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.event.EventQueue;
import com.sun.jdi.request.BreakpointRequest;
import com.sun.jdi.request.EventRequest;
import com.sun.jdi.request.StepRequest;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ListIterator;
import java.util.Vector;

import javax.swing.JOptionPane;

public final class	DbgCore	implements	DbgBreakable
{
	final VirtualMachine vm;
	/**
	 * Keys are source names, matched against class names. Values are Vectors of Integer lines,
	 * already shifted up by one from the caller's value.
	 */
	final Hashtable			breakPoints			= new Hashtable( );
	/**
	 * Set by the event dispatcher on each breakpoint or step event. It stays null until the first
	 * such event, and while it is null, step refuses to run.
	 */
	ThreadReference			curThread			= null ;
	final IUiMngr	ui	; 

	public final VirtualMachine
	getVM( )
	{
		return vm;
	}


	public final boolean  hasBreakPointAt( String sourcefile, int lineno )
	{
		++lineno;
		Vector spotvec	= (Vector)breakPoints.get( sourcefile );
		if	( null != spotvec && spotvec.size() > 0 )
		{
			for	( Enumeration en = spotvec.elements() ; en.hasMoreElements() ;  )
			{
				if	 ( ((Integer)en.nextElement()).intValue() ==	lineno )
				{
					return	true;
				}
			}
		}

		return	 false; 
	}

	public final synchronized void		addBreakPoint(  String sourcefile, int lineno  ) 
	  throws AbsentInformationException
	{
		++lineno;
		Vector spotvec	= (Vector)breakPoints.get( sourcefile );
		if	(  spotvec==	null )
		{
			spotvec	= new Vector( );
		}

		spotvec.add( new Integer( lineno ) );
		breakPoints.put( sourcefile, spotvec );

		// Only classes loaded right now get requests here; classes prepared later get theirs from
		// the dispatcher's ClassPrepareEvent handling.
		for	( ListIterator pit = vm.allClasses().listIterator() ;  pit.hasNext()  ; )
		{

			ReferenceType rt;
			// Matching on the "$" suffix covers nested and anonymous classes. For example, source
			// name "Foo" matches "Foo$1" but not "FooBar".
			if	 (  ( (rt  = (ReferenceType)pit.next())).name().equals( sourcefile )
			||	rt.name().startsWith(sourcefile + "$" )
			)
			{
				setBreakpoints( rt, lineno  );
			}
		}

	}

	public final void	 resume( )
	{
		vm.resume( );
	}

	public final	void		suspend( )		  
	{
		vm.suspend( );
	}


	public final	void		step( )
	{
		if	( curThread ==null  ) 
		{
			showError( "No current thread, process must be suspended first" );
			return;
		}

		// Creates a one-shot step to the next line that steps over calls on the current thread.
		// The count filter of 1 makes it fire once, SUSPEND_ALL stops every thread when it fires,
		// and the dispatcher deletes the request after the StepEvent arrives.
		EventRequest	e = vm.eventRequestManager( ).createStepRequest( 
			curThread, StepRequest.STEP_LINE, StepRequest.STEP_OVER
		 );

		e.addCountFilter( 1 );

		e.setSuspendPolicy( EventRequest.SUSPEND_ALL );
		e.enable( );
		System.out.println( "step enabled" );
		vm.resume( );
	}


	public	DbgCore( VirtualMachine vm , IUiMngr	_ui )
	  throws	java.lang.Exception
	{
		this.vm= vm;
		ui	= _ui;
		// Both requests are enabled before the dispatcher thread starts reading the queue, so that
		// stored breakpoints can be bound to classes that load later.
		vm.eventRequestManager( ).createClassPrepareRequest( ).enable( );
		vm.eventRequestManager( ).createClassUnloadRequest( ).enable( );
		startEventThread(   vm.eventQueue( ) );
	}


	private final String		breakKey( ReferenceType rt , int lineno )
	{
		return	rt.name( )  + ":" + lineno;
	}



	/**
	 * Creates and enables one BreakpointRequest for each code location JDI reports for the line in
	 * rt, appending them to any list already stored under the same key. The finally block records
	 * any requests already created even if a call fails, and an empty list is never stored. A line
	 * with no code yields no locations and stores nothing.
	 */
	final void		setBreakpoints( ReferenceType rt , int lineno )
	  throws AbsentInformationException
	{
		String   key    = breakKey( rt, lineno )
		;

		Vector	requests	= (Vector)this.requests.get( key );
		if
		  ( null==requests )
		{
			requests	= new Vector( );
		}

		try
		{
			for   ( ListIterator it1
				= rt.locationsOfLine( lineno  ).listIterator( ) ; it1.hasNext(); 

			)
			{
				Location loc= (Location)it1.next( );
				BreakpointRequest	request
				  =  vm.eventRequestManager( ).createBreakpointRequest( loc );

				request.enable( );
				requests.add( request );
				System.out.println( "dbgrm breakpoint  enabled " + rt + ":" + loc );
			}
		}
		finally 
		{
			if    ( requests.size(  )!=0 ) 
			{
				this.requests.put( key , requests );
			}
		}
	} //  setBreakpoints( ReferenceType rt , int lineno )



	public	final void removeBreakPoint(  String sourcefile , int lineno  ) 
	  throws AbsentInformationException
	{
		// Applies the same one-up shift as addBreakPoint, so the value matches what was stored.
		++lineno;
		Vector spotvec=	(Vector)	breakPoints.get( sourcefile );

		if   (	 null!=	spotvec ) 
		{
			// Only the first matching entry is removed.
			for	(  int i= 0 ; i	< spotvec.size( ); ++i )
			{
				Integer	spot	= (Integer)spotvec.elementAt( i );
				if	   (  null!= spot && spot.intValue(	 ) ==lineno )
				{
					spotvec.removeElementAt( i );
					break;
				}
			}
		}

		// Requests are cleared in every matching loaded class, even when the line was not found in
		// breakPoints.
		for	( ListIterator it = vm.allClasses(  ).listIterator( ) ;  it.hasNext( ); )
		{
			ReferenceType rt=	(ReferenceType)it.next( );

			if	 (	 rt.name( ).equals( sourcefile )
			
			||	rt.name( ).startsWith(   sourcefile + "$" ))
			{
				clearBreakpoints( rt, lineno );
			}
		}
	}

	private	 final void clearBreakpoints( ReferenceType rt , int lineno )
	  throws AbsentInformationException
	{
		// remove takes the list out of the map, so a later add for the same key starts with a
		// fresh list.
		Vector requests
		= (Vector)this.requests.remove( breakKey( rt, lineno ) );

		if	( null==	requests  || requests.size(	 ) ==	0  ) 
		{
			return;
		}

		for	 (  int i= 0 ;  i< requests.size(  );  ++i )
		{
			BreakpointRequest request
			  = (BreakpointRequest)requests.elementAt( i );

			vm.eventRequestManager( ).deleteEventRequest( request );
			System.out.println( "dbgrm breakpoint  removed " + rt + ":"
			  + lineno );

		}
	}

	/**
	 * breakPoints keeps its lines, so hasBreakPointAt still reports them and the dispatcher
	 * creates requests again for classes prepared later.
	 */
	public	final void	 removeAllBreakPoints( )
	{
		requests.clear( );
		vm.eventRequestManager( ).deleteAllBreakpoints( );
	}



	private final		void	startEventThread( EventQueue eq )
	{
		new EventDispatcher( this, eq ).start( );
	}

	private	final void	showError( String m )
	{
		JOptionPane.showMessageDialog( null, m );
	}

	/**
	 * Maps breakKey strings to Vectors of BreakpointRequest. setBreakpoints writes it from UI
	 * calls and from the dispatcher thread.
	 */
	private	final		Hashtable	requests	= new Hashtable( );

} // class dbgcore
