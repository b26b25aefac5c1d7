/*
 * Contract for a cash drawer device adapter; DeviceAdapterRS232 implements it over a serial port,
 * expecting setWNCashDrawerBackReference before open and enableDevice before status events reach
 * the back reference.
 */
package com.wn.retail.jpos113.cashdrawer;

import com.wn.logger.annotation.WithLogWrapper;
import com.wn.retail.jpos.DirectIOCommandDescriptor;
import com.wn.retail.jpos113.OSServiceConfiguration;

import java.util.List;

import jpos.JposException;

@WithLogWrapper
public interface IWNCashDrawerDeviceAdapter {
    void setWNCashDrawerBackReference( final WNCashDrawer.BackReference wnCashDrawer ) ;
    WNCashDrawerOpenCaps open( final String logicalName, final OSServiceConfiguration deviceConfiguration ) throws JposException;
    void close() throws JposException;
    void enableDevice( final boolean powerNotifyEnabled ) throws JposException;
    void disableDevice() throws JposException;
    String checkHealthInternal() throws JposException;
    String checkHealthExternal() throws JposException;
    String checkHealthInteractive() throws JposException;
    void directIO( final int command, final int[] data, final Object obj ) throws JposException;
    List<DirectIOCommandDescriptor> directIO999();
    /**
     * In DeviceAdapterRS232, a negative timeout sends the open command without waiting for an open
     * status.
     */
    void openDrawer( final int waitForOpenTimeout ) throws JposException;
}
