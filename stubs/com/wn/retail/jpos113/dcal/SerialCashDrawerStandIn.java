/*
 * Stand-in for the cash drawer on the multi-interface hub's serial line, named first in a
 * logical device's "dcalClass" entry. It answers the hub's cash drawer protocol from a drawer
 * state of its own: the id request 0x1D 0x49 with "Cash Drawer", the status request 0x1B 0x75
 * with '0' while the drawer is open and '1' while it is closed; the open command 0x1B 0x70 opens
 * the drawer, which the cashier pushes shut again after the milliseconds of the entry
 * "standInDrawerCloseTime". Answers reach the listeners from a thread of the stand-in (as with
 * "asyncRead"), and only while it is claimed and enabled.
 */
package com.wn.retail.jpos113.dcal;

import com.wn.retail.jpos113.OSServiceConfiguration;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jpos.JposConst;
import jpos.JposException;

public final class SerialCashDrawerStandIn implements IRetailDevice {

    private final List<DCALEventListener> listeners = new CopyOnWriteArrayList<DCALEventListener>();
    private final ScheduledExecutorService line = Executors.newSingleThreadScheduledExecutor( r -> {
        final Thread thread = new Thread( r, "SerialCashDrawerStandIn" );
        thread.setDaemon( true );
        return thread;
    } );
    private final int closeTime;
    private volatile boolean opened = true;
    private volatile boolean claimed = false;
    private volatile boolean enabled = false;
    private volatile boolean drawerOpen = false;

    public SerialCashDrawerStandIn( final OSServiceConfiguration configuration ) throws JposException {
        this.closeTime = configuration.getOptionalValue( "standInDrawerCloseTime", 3000 );
    }

    @Override
    public boolean isOpened() {
        return this.opened;
    }

    @Override
    public boolean isClaimed() {
        return this.claimed;
    }

    @Override
    public boolean isEnabled() {
        return this.enabled;
    }

    @Override
    public void claim( final int timeout ) throws JposException {
        if( !this.opened ) {
            throw new JposException( JposConst.JPOS_E_CLOSED, "device is closed" );
        }
        this.claimed = true;
    }

    @Override
    public void release() {
        this.enabled = false;
        this.claimed = false;
    }

    @Override
    public void enable() throws JposException {
        if( !this.claimed ) {
            throw new JposException( JposConst.JPOS_E_NOTCLAIMED, "device is not claimed" );
        }
        this.enabled = true;
    }

    @Override
    public void disable() {
        this.enabled = false;
    }

    @Override
    public void close() {
        release();
        this.opened = false;
        this.line.shutdownNow();
    }

    @Override
    public boolean write( final byte[] data, final int offset, final int length, final int timeout ) {
        if( !this.enabled || length < 2 ) {
            return false;
        }
        final byte command = data[offset + 1];
        if( data[offset] == 0x1D && command == 0x49 ) {
            answer( "Cash Drawer".getBytes( StandardCharsets.US_ASCII ) );
        }
        else if( data[offset] == 0x1B && command == 0x75 ) {
            answer( new byte[] { (byte)(this.drawerOpen ? '0' : '1') } );
        }
        else if( data[offset] == 0x1B && command == 0x70 ) {
            this.drawerOpen = true;
            this.line.schedule( () -> this.drawerOpen = false, this.closeTime, TimeUnit.MILLISECONDS );
        }
        return true;
    }

    private void answer( final byte[] bytes ) {
        this.line.execute( () -> {
            if( this.claimed && this.enabled ) {
                for( DCALEventListener l : this.listeners ) {
                    l.inputAvailable( bytes, bytes.length );
                }
            }
        } );
    }

    @Override
    public void addEventListener( final DCALEventListener listener ) {
        this.listeners.add( listener );
    }

    @Override
    public void removeEventListener( final DCALEventListener listener ) {
        this.listeners.remove( listener );
    }
}
