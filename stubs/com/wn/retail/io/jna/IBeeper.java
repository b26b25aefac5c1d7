/*
 * Stand-in for the PC speaker access of the native I/O library; see JnaFactory.
 */
package com.wn.retail.io.jna;

import com.wn.retail.io.jna.exception.JnaException;

public interface IBeeper
{
    /**
     * Sounds a tone of frequency Hz and returns when its duration in milliseconds is over.
     */
    void blockingBeep( int frequency, int duration ) throws JnaException;
}
