/*
 * Each public method maps to a java.util.logging level and ends in the private log(), which checks
 * isLoggable before any formatting, so disabled levels cost no String.format. The call and return
 * helpers build messages prefixed with "call: " or "return: ", and the return-value helpers give
 * back their value so they can wrap an expression.
 */
package com.wn.log;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logger facade over java.util.logging: trace, debug, info, warn and error log at FINEST, FINE,
 * INFO, WARNING and SEVERE. A message is formatted with String.format only when arguments are
 * given, so a plain message may hold '%' (device input, for example).
 */
public final class WNLogger
{
    private final Logger logger;

    /**
     * Package-private: instances come from WNLoggerFactory.getLogger.
     */
    WNLogger( Logger logger )
    {
        this.logger = logger;
    }

    public boolean isDebugEnabled()
    {
        return logger.isLoggable(Level.FINE);
    }

    public void trace( String format, Object... args )
    {
        log(Level.FINEST, null, format, args);
    }

    /**
     * The Throwable overloads attach t to the log record and never format the message.
     */
    public void debug( String message, Throwable t )
    {
        log(Level.FINE, t, message);
    }

    public void debug( String format, Object... args )
    {
        log(Level.FINE, null, format, args);
    }

    public void info( String format, Object... args )
    {
        log(Level.INFO, null, format, args);
    }

    public void warn( String message, Throwable t )
    {
        log(Level.WARNING, t, message);
    }

    public void warn( String format, Object... args )
    {
        log(Level.WARNING, null, format, args);
    }

    public void error( String message, Throwable t )
    {
        log(Level.SEVERE, t, message);
    }

    public void error( String format, Object... args )
    {
        log(Level.SEVERE, null, format, args);
    }

    public void debugCall( String method, Object... args )
    {
        logCall(Level.FINE, method, args);
    }

    public void debugReturn( String method )
    {
        log(Level.FINE, null, "return: " + method);
    }

    public <T> T debugReturnValue( String method, T value )
    {
        return logReturnValue(Level.FINE, method, value);
    }

    public void traceCall( String method, Object... args )
    {
        logCall(Level.FINEST, method, args);
    }

    public <T> T traceReturnValue( String method, T value )
    {
        return logReturnValue(Level.FINEST, method, value);
    }

    private void logCall( Level level, String method, Object[] args )
    {
        if( logger.isLoggable(level) )
        {
            // Arrays.deepToString shows array arguments by content: method directIO with arguments
            // 5, int[]{1, 2} and null logs "call: directIO [5, [1, 2], null]"; with no arguments
            // only "call: directIO" is logged.
            log(level, null, "call: " + method + (args.length == 0 ? "" : " " + Arrays.deepToString(args)));
        }
    }

    private <T> T logReturnValue( Level level, String method, T value )
    {
        if( logger.isLoggable(level) )
        {
            log(level, null, "return: " + method + " = " + value);
        }
        return value;
    }

    private void log( Level level, Throwable t, String format, Object... args )
    {
        if( logger.isLoggable(level) )
        {
            // A format with arguments goes through String.format, so a pattern that does not fit
            // its arguments throws IllegalFormatException to the caller; t may be null.
            logger.log(level, args.length == 0 ? format : String.format(format, args), t);
        }
    }
}
