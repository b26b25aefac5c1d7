package com.wn.retail.jpos113.dcal;

/**
 * Receives what an IRetailDevice reports: input read from the line, errors and status changes.
 */
public interface DCALEventListener {
    /**
     * data holds the input read from the line; len gives how many of its bytes arrived.
     */
    void inputAvailable( byte[] data, int len );
    void errorOccurred( int errorCode, int errorCodeExtended, String errorText );
    void statusUpdateOccurred( int status );
}
