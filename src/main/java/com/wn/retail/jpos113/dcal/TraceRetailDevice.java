package com.wn.retail.jpos113.dcal;

import com.wn.retail.jpos113.OSServiceConfiguration;

import java.lang.reflect.InvocationTargetException;

import jpos.JposConst;
import jpos.JposException;

/**
 * Creates the IRetailDevice configured for a logical device.
 */
public final class TraceRetailDevice {

    private TraceRetailDevice() {
        // prevents instantiation
    }

    /**
     * @param deviceName "CashDrawer.&lt;logical name&gt;"; the logical device's entry "dcalClass"
     *        names the device class, followed by options such as "asyncRead".
     * @param ownerName the service that uses the device.
     * @return the device, opened; it is created with a constructor taking the logical device's
     *         OSServiceConfiguration.
     */
    public static IRetailDevice instanciateRetailDevice( final String deviceName, final String ownerName ) throws JposException {
        // Keeps what follows the first '.'. For example, "CashDrawer.Drawer" gives "Drawer". With
        // no '.', indexOf is -1 and the whole name is kept.
        final OSServiceConfiguration configuration = new OSServiceConfiguration( deviceName.substring( deviceName.indexOf( '.' ) + 1 ) );
        // Only the first whitespace-separated token names the class; options such as asyncRead
        // follow it.
        final String className = configuration.getMandatoryStringValue( "dcalClass" ).split( "\\s+" )[0];
        try {
            return Class.forName( className ).asSubclass( IRetailDevice.class )
                    .getConstructor( OSServiceConfiguration.class ).newInstance( configuration );
        }
        catch( InvocationTargetException e ) {
            // The constructor itself threw, so the device could not be opened. That is reported as
            // missing hardware, not as a missing service.
            throw new JposException( JposConst.JPOS_E_NOHARDWARE, "opening " + className + " for " + ownerName + " failed: " + e.getCause(), e );
        }
        catch( ReflectiveOperationException | ClassCastException e ) {
            // asSubclass throws ClassCastException when the class does not implement
            // IRetailDevice.
            throw new JposException( JposConst.JPOS_E_NOSERVICE, "cannot instantiate dcal class '" + className + "' for " + ownerName + ": " + e, e );
        }
    }
}
