/*
 * Background thread that drains the JDI event queue for DbgCore until the VM disconnects. Class
 * prepare events bind stored breakpoint lines to the newly loaded class. Breakpoint and step
 * events record the suspended thread in core.curThread and push its position to the UI, and unload
 * events are only logged. Unless a breakpoint or step event left the VM suspended for the user,
 * the finally block resumes the VM after every event set, including when handling throws.
 */
package com.ElmeRen.jspDebugger;

import com.sun.jdi.VMDisconnectedException;
import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.event.ClassPrepareEvent;
import com.sun.jdi.event.ClassUnloadEvent;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventIterator;
import com.sun.jdi.event.EventQueue;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.event.StepEvent;

import java.util.Vector;

class EventDispatcher extends Thread
{

	private final	EventQueue queue;
	private final	DbgCore	core;

	EventDispatcher( DbgCore _core,   EventQueue      eq )
	{
		core= _core;
		queue=	eq;
	}

	public	void	run( )
	{
		for	( boolean	suspensionRecovery  ; true ;  )
		{
			// Reset for each event set, and cleared only where the user is to take over the
			// suspended VM.
			suspensionRecovery= true;
			try
			{
				// Blocks until the next event set arrives.
				EventSet eventSet= queue.remove( );
				for	( EventIterator	it = eventSet.eventIterator(  )  ; it.hasNext(  ); )
				{
					Event	event			= it.nextEvent( );
					if	( event	instanceof ClassPrepareEvent ) 
				  	{
						ClassPrepareEvent cpe	= (ClassPrepareEvent)event;	
						// Looks up the class name, then each enclosing class's name, as addBreakPoint
						// binds a file's lines in its nested classes too.
						for	( String classname= cpe.referenceType(  ).name( ) ; null!= classname ;
							classname= classname.lastIndexOf( '$' ) > 0 ? classname.substring( 0, classname.lastIndexOf( '$' ) ) : null )
						{
							Vector	spotvec= (Vector)core.breakPoints.get( classname );
							if	 ( null!=	spotvec ) 
							{
								for	 ( int i= 0 ; i< spotvec.size(	 ); ++i ) 
								{
									Integer	breakspot= (Integer)spotvec.elementAt( i );
									// The stored line is already shifted, so it is passed to
									// setBreakpoints unchanged.
									core.setBreakpoints( cpe.referenceType(  ), breakspot.intValue(	) );
								}
							}
						}
						continue;
					}

					if	(	event	instanceof BreakpointEvent )
				  	{
						BreakpointEvent ee= (BreakpointEvent)event;
						core.curThread =  ee.thread(	 );
											
						core.ui.showCurThread( core.curThread );
						core.ui.updateWatch( core.curThread );
						try
				  		{
							core.ui.setStepPos( ee.location( ).sourcePath( ) ,  ee.location( ).lineNumber( )-1   );

						}
						catch	( java.lang.Exception vex )
				  		{
							System.out.println( "Error set source position " + vex);
						}
						
						// Leaves the VM suspended until the user resumes or steps.
						suspensionRecovery= false;
						core.ui.notifySuspended(					 );
						continue;
					}
											
					if	(   event	instanceof ClassUnloadEvent )
					{
						ClassUnloadEvent cue=(ClassUnloadEvent)event;

						System.out.println( "unloading " 
						  + cue.classSignature(	) 
						  + " " + cue.className(  )  );

					}
					else if	(  event instanceof StepEvent  ) 
				  	{

						StepEvent	se
						  = (StepEvent	)event;

						core.curThread=se.thread( );

						try
						{
							core.ui.showCurThread( core.curThread );
							core.ui.updateWatch( core.curThread );
							core.ui.setStepPos( se.location( ).sourcePath( )  , se.location( ).lineNumber( ) - 1 );
						}
						finally 
						{
							// The step request is deleted even if the UI update throws. JDI allows
							// only one step request per thread, so without this a later step on
							// the same thread would fail.
							core.vm.eventRequestManager( ).deleteEventRequest(
							  se.request(	 ) );

							suspensionRecovery= false;
							core.ui.notifySuspended();
						}

						continue;
					}
				}

			}
			catch	(VMDisconnectedException exx ) 
		  	{
				return;
			}
			catch	(  final java.lang.Exception		ex)
		  	{
				// Other failures are printed, and the loop goes on to the next event set.
				ex.printStackTrace( );
			}
			finally  
			{
				if   ( suspensionRecovery	)
				{
					core.getVM(  ).resume( );
				}
			}
		}

	}

}
