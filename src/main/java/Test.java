/*
 * Finds the JDI connector named com.sun.jdi.SocketAttach, attaches it to a VM listening on
 * localhost port 8000, and passes the resulting VirtualMachine to a new UIManager. main checks
 * every connector from the default VirtualMachineManager and calls connect for each one that
 * matches. Any attach failure leaves main as an exception.
 */
import com.ElmeRen.jspDebugger.UIManager;
import com.sun.jdi.Bootstrap;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.connect.AttachingConnector;
import com.sun.jdi.connect.Connector;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Test
{
	static void connect( Connector c )
	  throws java.lang.Exception
	{
		Map arguments = c.defaultArguments(); 
		
		AttachingConnector con  =  (AttachingConnector) c;
		
		(( Connector.StringArgument )arguments.get( "hostname" ) ).setValue("localhost" );
		(( Connector.IntegerArgument ) arguments.get( "port" )).setValue( 8000 ) ;
		
		VirtualMachine vm	=	 con.attach( arguments );
		
		new UIManager( vm );
		
	}
	

	
	
	public static void main( String[] args )
	  throws java.lang.Exception
	{
		List  connectors	= Bootstrap.virtualMachineManager().allConnectors();

		for ( Iterator it = connectors.iterator(); it.hasNext(); )
		{
			Connector c;

			if	 ( (c= (Connector)it.next()).name().equals( "com.sun.jdi.SocketAttach" ) )
			{
				connect( c );
			}
			
		}
	}
}
