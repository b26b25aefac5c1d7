package com.wn.retail.jpos113.dcal;

import jpos.JposException;

/**
 * A device on a communication line, as the device adapters see it: opened when it is
 * instantiated, then claimed, enabled, written to; its input arrives at the DCALEventListeners.
 */
public interface IRetailDevice {
    /**
     * True from creation on, since instanciateRetailDevice hands the device out already opened.
     */
    boolean isOpened();
    boolean isClaimed();
    boolean isEnabled();
    /**
     * Comes after opening and before enable, in the order the type's comment gives.
     */
    void claim( int timeout ) throws JposException;
    void release() throws JposException;
    void enable() throws JposException;
    void disable() throws JposException;
    void close() throws JposException;
    /**
     * @return false on an I/O error, for example while the device is not enabled.
     */
    boolean write( byte[] data, int offset, int length, int timeout );
    void addEventListener( DCALEventListener listener ) throws JposException;
    void removeEventListener( DCALEventListener listener );
}
