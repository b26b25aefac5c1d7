/*
 * Runs one JavaPOS session against a cash drawer service found through the loader: connect, open
 * with callbacks that print events, claim, enable, open the drawer, wait for it to be closed, then
 * undo each step in reverse order. Any JposException along the way is printed with its error code
 * and ends the process with exit status 1.
 */
package example;

import java.lang.reflect.Proxy;

import jpos.BaseControl;
import jpos.JposException;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.loader.JposServiceConnection;
import jpos.loader.JposServiceLoader;
import jpos.services.CashDrawerService113;
import jpos.services.EventCallbacks;

/**
 * Plays a POS application and its CashDrawer control: loads the service of the logical device
 * named on the command line through the JavaPOS config loader, opens the drawer and waits, beeping,
 * until it is closed again.
 */
public final class CashDrawerExample
{
    public static void main( String[] args )
    {
        // With no argument the logical device name Till1 is used; the same name goes to open() and
        // to the Callbacks, so events print as coming from "CashDrawer Till1".
        final String name = args.length > 0 ? args[0] : "Till1";
        try
        {
            final JposServiceConnection connection = JposServiceLoader.findService(name);
            // The connection must be connected before getService() yields the service instance.
            connection.connect();
            final CashDrawerService113 drawer = (CashDrawerService113)connection.getService();
            drawer.open(name, new Callbacks(name));
            // Claim with a 1000 ms timeout, then enable, as JavaPOS requires of a cash drawer
            // before openDrawer; the three DrawerOpened prints show the state before opening,
            // after opening and after the wait.
            drawer.claim(1000);
            drawer.setDeviceEnabled(true);
            System.out.println("DrawerOpened: " + drawer.getDrawerOpened());
            drawer.openDrawer();
            System.out.println("DrawerOpened: " + drawer.getDrawerOpened());
            // The four arguments are the JavaPOS beep timeout, frequency, duration and delay for
            // the beep that sounds while the drawer stays open; the call returns once the drawer
            // is closed.
            drawer.waitForDrawerClose(1000, 800, 200, 300);
            System.out.println("DrawerOpened: " + drawer.getDrawerOpened());
            drawer.setDeviceEnabled(false);
            drawer.release();
            drawer.close();
            connection.disconnect();
        }
        catch( final JposException e )
        {
            System.err.println("JposException " + e.getErrorCode() + ": " + e.getMessage());
            System.exit(1);
        }
    }

    /**
     * Prints each event as it arrives; the control that would be the events' source is played by
     * a proxy that only names itself.
     */
    private static final class Callbacks implements EventCallbacks
    {
        private final BaseControl source;

        private Callbacks( String name )
        {
            // A dynamic proxy answers only toString; every other BaseControl call, including
            // equals and hashCode, throws UnsupportedOperationException, so the source is only
            // good for printing.
            source = (BaseControl)Proxy.newProxyInstance(BaseControl.class.getClassLoader(), new Class<?>[] { BaseControl.class },
                    (proxy, method, methodArgs) -> {
                        if( method.getName().equals("toString") )
                        {
                            return "CashDrawer " + name;
                        }
                        throw new UnsupportedOperationException(method.getName());
                    });
        }

        @Override
        public void fireStatusUpdateEvent( StatusUpdateEvent e )
        {
            System.out.println("StatusUpdateEvent: " + e.getStatus());
        }

        @Override
        public void fireDirectIOEvent( DirectIOEvent e )
        {
            System.out.println("DirectIOEvent: " + e.getEventNumber() + ", " + e.getData() + ", " + e.getObject());
        }

        @Override
        public void fireDataEvent( DataEvent e )
        {
        }

        @Override
        public void fireErrorEvent( ErrorEvent e )
        {
        }

        @Override
        public void fireOutputCompleteEvent( OutputCompleteEvent e )
        {
        }

        @Override
        public BaseControl getEventSource()
        {
            return source;
        }
    }
}
