/*
 * Wraps a device service so each JavaPOS call is written to the logger before and after it runs.
 * Getters go through traced(), which logs at FINEST and records the returned value; commands go
 * through logged(), which logs the call with its arguments at FINE and a plain return line. Both
 * turn any Throwable into a JposException through handleException, so callers see only
 * JposException whatever the wrapped device throws.
 */
package com.wn.retail.jpos113;

import com.wn.log.WNLogger;

import jpos.JposConst;
import jpos.JposException;
import jpos.services.EventCallbacks;

/**
 * Decorator base for logged device services: every IBaseService member is delegated to the
 * wrapped device, getters traced with their value, other methods logged at debug level with
 * their arguments. Device category members are added by the subclass in the same way.
 */
public abstract class ALoggedBaseService<T extends IBaseService> implements IBaseService
{
    /**
     * The wrapped service; subclasses reach it through device() to delegate their category
     * members.
     */
    private final T device;
    private final WNLogger logger;

    protected ALoggedBaseService( T device, WNLogger logger )
    {
        this.device = device;
        this.logger = logger;
    }

    /**
     * traced and logged are private, so a subclass builds its category members from device(),
     * logger() and handleException in the same shape.
     */
    protected T device()
    {
        return device;
    }

    protected WNLogger logger()
    {
        return logger;
    }

    /**
     * Logs the failure of the call me and gives the exception to throw: a JposException as it is,
     * anything else as JPOS_E_FAILURE with it as cause.
     */
    protected JposException handleException( String me, Throwable t )
    {
        // The exception is logged at FINE with its stack trace before being returned; the caller
        // does the throw.
        logger.debug(me + " failed", t);
        // Example: a NullPointerException from claim gives JPOS_E_FAILURE with message "claim
        // failed: java.lang.NullPointerException" and the NPE as cause; an Error, not being an
        // Exception, is first wrapped in a plain Exception because JposException takes an
        // Exception as cause.
        return t instanceof JposException ? (JposException)t
                : new JposException(JposConst.JPOS_E_FAILURE, me + " failed: " + t, t instanceof Exception ? (Exception)t : new Exception(t));
    }

    /**
     * Getter and Method let the checked JposException pass through lambdas and method references,
     * which Supplier and Runnable would not allow.
     */
    private interface Getter<R>
    {
        R get() throws JposException;
    }

    private interface Method
    {
        void call() throws JposException;
    }

    /**
     * Logs "call: me" at FINEST, then "return: me = value" once the getter succeeds; names passed
     * here end in "()" so getters and commands can be told apart in the log.
     */
    private <R> R traced( String me, Getter<R> getter ) throws JposException
    {
        logger.traceCall(me);
        try
        {
            return logger.traceReturnValue(me, getter.get());
        }
        catch( final Throwable t )
        {
            throw handleException(me, t);
        }
    }

    /**
     * Arguments are logged before the call runs, so an output array such as the result of
     * compareFirmwareVersion appears with its contents before the device fills it; the return line
     * carries no value.
     */
    private void logged( String me, Method method, Object... args ) throws JposException
    {
        logger.debugCall(me, args);
        try
        {
            method.call();
            logger.debugReturn(me);
        }
        catch( final Throwable t )
        {
            throw handleException(me, t);
        }
    }

    @Override
    public String getCheckHealthText() throws JposException
    {
        return traced("getCheckHealthText()", device::getCheckHealthText);
    }

    @Override
    public boolean getClaimed() throws JposException
    {
        return traced("getClaimed()", device::getClaimed);
    }

    @Override
    public boolean getDeviceEnabled() throws JposException
    {
        return traced("getDeviceEnabled()", device::getDeviceEnabled);
    }

    @Override
    public void setDeviceEnabled( boolean deviceEnabled ) throws JposException
    {
        logged("setDeviceEnabled", () -> device.setDeviceEnabled(deviceEnabled), deviceEnabled);
    }

    @Override
    public String getDeviceServiceDescription() throws JposException
    {
        return traced("getDeviceServiceDescription()", device::getDeviceServiceDescription);
    }

    @Override
    public int getDeviceServiceVersion() throws JposException
    {
        return traced("getDeviceServiceVersion()", device::getDeviceServiceVersion);
    }

    @Override
    public boolean getFreezeEvents() throws JposException
    {
        return traced("getFreezeEvents()", device::getFreezeEvents);
    }

    @Override
    public void setFreezeEvents( boolean freezeEvents ) throws JposException
    {
        logged("setFreezeEvents", () -> device.setFreezeEvents(freezeEvents), freezeEvents);
    }

    @Override
    public String getPhysicalDeviceDescription() throws JposException
    {
        return traced("getPhysicalDeviceDescription()", device::getPhysicalDeviceDescription);
    }

    @Override
    public String getPhysicalDeviceName() throws JposException
    {
        return traced("getPhysicalDeviceName()", device::getPhysicalDeviceName);
    }

    @Override
    public int getState() throws JposException
    {
        return traced("getState()", device::getState);
    }

    @Override
    public void claim( int timeout ) throws JposException
    {
        logged("claim", () -> device.claim(timeout), timeout);
    }

    @Override
    public void close() throws JposException
    {
        // Commands without arguments pass an empty varargs array, so only "call: close" is logged.
        logged("close", device::close);
    }

    @Override
    public void checkHealth( int level ) throws JposException
    {
        logged("checkHealth", () -> device.checkHealth(level), level);
    }

    @Override
    public void directIO( int command, int[] data, Object obj ) throws JposException
    {
        // data and obj are logged as given; an int[] is printed by content through deepToString.
        logged("directIO", () -> device.directIO(command, data, obj), command, data, obj);
    }

    @Override
    public void open( String logicalName, EventCallbacks callbacks ) throws JposException
    {
        logged("open", () -> device.open(logicalName, callbacks), logicalName, callbacks);
    }

    @Override
    public void release() throws JposException
    {
        logged("release", device::release);
    }

    @Override
    public void deleteInstance() throws JposException
    {
        // deleteInstance comes from JposServiceInstance and is delegated like the other members.
        logged("deleteInstance", device::deleteInstance);
    }

    @Override
    public int getCapPowerReporting() throws JposException
    {
        return traced("getCapPowerReporting()", device::getCapPowerReporting);
    }

    @Override
    public int getPowerNotify() throws JposException
    {
        return traced("getPowerNotify()", device::getPowerNotify);
    }

    @Override
    public void setPowerNotify( int powerNotify ) throws JposException
    {
        logged("setPowerNotify", () -> device.setPowerNotify(powerNotify), powerNotify);
    }

    @Override
    public int getPowerState() throws JposException
    {
        return traced("getPowerState()", device::getPowerState);
    }

    @Override
    public boolean getCapStatisticsReporting() throws JposException
    {
        return traced("getCapStatisticsReporting()", device::getCapStatisticsReporting);
    }

    @Override
    public boolean getCapUpdateStatistics() throws JposException
    {
        return traced("getCapUpdateStatistics()", device::getCapUpdateStatistics);
    }

    @Override
    public void resetStatistics( String statisticsBuffer ) throws JposException
    {
        logged("resetStatistics", () -> device.resetStatistics(statisticsBuffer), statisticsBuffer);
    }

    @Override
    public void retrieveStatistics( String[] statisticsBuffer ) throws JposException
    {
        // The cast makes the String[] one logged argument; without it the array would be taken as
        // the varargs array itself and its elements logged as separate arguments.
        logged("retrieveStatistics", () -> device.retrieveStatistics(statisticsBuffer), (Object)statisticsBuffer);
    }

    @Override
    public void updateStatistics( String statisticsBuffer ) throws JposException
    {
        logged("updateStatistics", () -> device.updateStatistics(statisticsBuffer), statisticsBuffer);
    }

    @Override
    public boolean getCapCompareFirmwareVersion() throws JposException
    {
        return traced("getCapCompareFirmwareVersion()", device::getCapCompareFirmwareVersion);
    }

    @Override
    public boolean getCapUpdateFirmware() throws JposException
    {
        return traced("getCapUpdateFirmware()", device::getCapUpdateFirmware);
    }

    @Override
    public void compareFirmwareVersion( String firmwareFileName, int[] result ) throws JposException
    {
        logged("compareFirmwareVersion", () -> device.compareFirmwareVersion(firmwareFileName, result), firmwareFileName, result);
    }

    @Override
    public void updateFirmware( String firmwareFileName ) throws JposException
    {
        logged("updateFirmware", () -> device.updateFirmware(firmwareFileName), firmwareFileName);
    }
}
