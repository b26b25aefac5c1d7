/*
 * Stand-in for the native I/O library's factory. The real library drives the PC speaker through
 * native code; this one has no sound: its beeper logs each tone at INFO and blocks for the tone's
 * duration, as a real beep does.
 */
package com.wn.retail.io.jna;

import java.util.logging.Logger;

public final class JnaFactory
{
    private static final Logger LOGGER = Logger.getLogger(IBeeper.class.getName());

    private JnaFactory()
    {
        // prevents instantiation
    }

    public static IBeeper getBeeper()
    {
        return (frequency, duration) -> {
            LOGGER.info("BEEP " + frequency + " Hz, " + duration + " ms");
            try
            {
                Thread.sleep(Math.max(0, duration));
            }
            catch( final InterruptedException e )
            {
                Thread.currentThread().interrupt();
            }
        };
    }
}
