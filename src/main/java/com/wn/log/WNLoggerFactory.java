package com.wn.log;

import java.util.logging.Logger;

public final class WNLoggerFactory
{
    private WNLoggerFactory()
    {
        // prevents instantiation
    }

    /**
     * Gives the logger named base + "." + name, for example "CashDrawer.Till1.DS.WNCashDrawer".
     */
    public static WNLogger getLogger( String base, String name )
    {
        // java.util.logging gives the same Logger for the same name, so levels are set per dotted
        // name; a new wrapper is made on each call.
        return new WNLogger(Logger.getLogger(base + "." + name));
    }
}
