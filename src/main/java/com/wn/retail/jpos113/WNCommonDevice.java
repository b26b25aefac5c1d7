/*
 * Implements the JavaPOS state machine shared by all device categories and delegates the category
 * work to the objects the abstract getters return. open() reads the configuration, hands it to
 * getCommon().open and starts a daemon delivery thread; claim, enable and the health, directIO,
 * power, statistics and firmware calls first require an open service and then delegate. Subclasses
 * queue status and directIO events through the protected add methods; the delivery thread takes
 * them in order under the events lock and fires them on the application's callbacks outside it,
 * wrapped in the category's pre and post hooks. close() undoes enable and claim, closes the
 * category and stops the thread.
 */
package com.wn.retail.jpos113;

import com.wn.log.WNLogger;
import com.wn.retail.jpos.DirectIOCommandDescriptor;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.events.DirectIOEvent;
import jpos.events.JposEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;

/**
 * JavaPOS base service: the state, claim, enable, health, directIO, power, statistics, firmware
 * and event delivery rules every device category shares. The category specific logic is reached
 * through the abstractions returned by getCommon(), getInputDevice(), getOutputDevice(),
 * getFirmware() and getStatistics().
 */
public abstract class WNCommonDevice implements IBaseService
{
    /** directIO command that lists the supported directIO commands */
    private static final int DIRECT_IO_LIST_COMMANDS = 999;
    /**
     * Used when the Implementation-Version is missing or does not start with three dot-separated
     * numbers; it encodes 1.13.0 as 1*1000000 + 13*1000 + 0.
     */
    private static final int DEFAULT_DEVICE_SERVICE_VERSION = 1013000;
    private static final Pattern VERSION_PATTERN = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+).*");

    private final List<List<Integer>> sueGroups;
    private final WNLogger logger;

    /**
     * Fields read by the application's threads and the delivery thread are volatile; state changes
     * only in open() and close().
     */
    private volatile int state = JposConst.JPOS_S_CLOSED;
    private volatile boolean claimed = false;
    private volatile boolean deviceEnabled = false;
    private volatile boolean freezeEvents = false;
    private volatile String checkHealthText = "";
    private volatile int powerNotify = JposConst.JPOS_PN_DISABLED;
    private volatile int powerState = JposConst.JPOS_PS_UNKNOWN;
    /**
     * Set by open() and kept after close(); the event constructors ask it for the event source.
     */
    private volatile EventCallbacks callbacks = null;

    /**
     * Undelivered events in order; the lock also guards freezeEvents changes and eventDelivery,
     * the thread that delivers them while the service is open.
     */
    private final LinkedList<JposEvent> events = new LinkedList<JposEvent>();
    /**
     * Identity of the current delivery thread: a thread keeps running only while this field still
     * points to it, so close() stops it by setting null and a new open() starts a fresh one.
     */
    private Thread eventDelivery = null;

    /**
     * @param sueGroups groups of StatusUpdateEvent status values that replace each other: a
     *        queued status drops an undelivered status of its group.
     * @param logger the logger to use.
     */
    protected WNCommonDevice( List<List<Integer>> sueGroups, WNLogger logger )
    {
        this.sueGroups = sueGroups;
        this.logger = logger;
    }

    protected abstract ICommon getCommon();
    protected abstract IInputDevice getInputDevice();
    protected abstract IOutputDevice getOutputDevice();
    protected abstract IFirmware getFirmware();
    protected abstract IStatistics getStatistics();

    /**
     * The class whose name and package Implementation-Version give DeviceServiceDescription and
     * DeviceServiceVersion.
     */
    protected abstract Class<?> getClassForDeviceServiceVersionDetermination();

    public WNLogger getLogger()
    {
        return logger;
    }

    protected void checkIsOpen() throws JposException
    {
        if( state == JposConst.JPOS_S_CLOSED )
        {
            throw new JposException(JposConst.JPOS_E_CLOSED, "device service is not open");
        }
    }

    protected void checkIsEnabled() throws JposException
    {
        if( !deviceEnabled )
        {
            throw new JposException(JposConst.JPOS_E_DISABLED, "device is not enabled");
        }
    }

    @Override
    public void open( String logicalName, EventCallbacks callbacks ) throws JposException
    {
        // Opening an open service is JPOS_E_ILLEGAL; state becomes IDLE only after the category
        // opened and the thread started, so a failure in OSServiceConfiguration (JPOS_E_NOEXIST)
        // or in getCommon().open leaves the service closed with no thread.
        if( state != JposConst.JPOS_S_CLOSED )
        {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "device service is already open");
        }
        getCommon().open(logicalName, new OSServiceConfiguration(logicalName));
        this.callbacks = callbacks;
        // eventDelivery is only written under the events lock, as the delivery loop reads it under
        // the same lock.
        synchronized( events )
        {
            eventDelivery = new Thread(this::deliverEvents, getClass().getSimpleName() + "-EventDelivery-" + logicalName);
            eventDelivery.setDaemon(true);
            eventDelivery.start();
        }
        state = JposConst.JPOS_S_IDLE;
    }

    @Override
    public void close() throws JposException
    {
        checkIsOpen();
        // Disable, then release, then close the category: the reverse of open, claim and enable; a
        // failure in any step throws before state becomes CLOSED, so the service stays open.
        if( deviceEnabled )
        {
            setDeviceEnabled(false);
        }
        if( claimed )
        {
            release();
        }
        getCommon().close();
        state = JposConst.JPOS_S_CLOSED;
        // Undelivered events are dropped, and clearing eventDelivery plus notifyAll wakes the
        // delivery thread so it returns; an event it has already taken out is still delivered.
        synchronized( events )
        {
            events.clear();
            eventDelivery = null;
            events.notifyAll();
        }
    }

    @Override
    public void claim( int timeout ) throws JposException
    {
        checkIsOpen();
        // claimed becomes true only after the category's claim returns; a JposException from it
        // leaves claimed unchanged.
        getCommon().claim(timeout);
        claimed = true;
    }

    @Override
    public void release() throws JposException
    {
        checkIsOpen();
        getCommon().release();
        claimed = false;
    }

    @Override
    public boolean getClaimed() throws JposException
    {
        checkIsOpen();
        return claimed;
    }

    @Override
    public boolean getDeviceEnabled() throws JposException
    {
        checkIsOpen();
        return deviceEnabled;
    }

    @Override
    public void setDeviceEnabled( boolean deviceEnabled ) throws JposException
    {
        checkIsOpen();
        // Setting the current value again does nothing and does not reach the category.
        if( deviceEnabled == this.deviceEnabled )
        {
            return;
        }
        if( deviceEnabled )
        {
            // The category learns whether power reporting was requested, as PowerNotify may only
            // be changed while disabled (see setPowerNotify).
            getCommon().setDeviceEnabledTrue(powerNotify == JposConst.JPOS_PN_ENABLED);
        }
        else
        {
            getCommon().setDeviceEnabledFalse();
        }
        // Stored only after the category call succeeds.
        this.deviceEnabled = deviceEnabled;
    }

    @Override
    public boolean getFreezeEvents() throws JposException
    {
        checkIsOpen();
        return freezeEvents;
    }

    @Override
    public void setFreezeEvents( boolean freezeEvents ) throws JposException
    {
        checkIsOpen();
        // Changed under the events lock with notifyAll, so a delivery thread waiting on frozen
        // events wakes and starts delivering when set to false.
        synchronized( events )
        {
            this.freezeEvents = freezeEvents;
            events.notifyAll();
        }
    }

    /**
     * getState has no open check: a closed service reports JPOS_S_CLOSED.
     */
    @Override
    public int getState()
    {
        return state;
    }

    @Override
    public String getCheckHealthText() throws JposException
    {
        checkIsOpen();
        return checkHealthText;
    }

    @Override
    public void checkHealth( int level ) throws JposException
    {
        checkIsOpen();
        // CheckHealthText is replaced only by a successful check at a valid level; an invalid
        // level throws JPOS_E_ILLEGAL and keeps the previous text.
        switch( level )
        {
            case JposConst.JPOS_CH_INTERNAL:
                checkHealthText = getCommon().checkHealthInternal();
                break;
            case JposConst.JPOS_CH_EXTERNAL:
                checkHealthText = getCommon().checkHealthExternal();
                break;
            case JposConst.JPOS_CH_INTERACTIVE:
                checkHealthText = getCommon().checkHealthInteractive();
                break;
            default:
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "invalid health check level: " + level);
        }
    }

    /**
     * Command 999 adds the descriptors of the supported directIO commands to obj, a List; any
     * other command is the device's.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void directIO( int command, int[] data, Object obj ) throws JposException
    {
        checkIsOpen();
        // Descriptors are appended to the caller's List without clearing it; data is not used for
        // command 999.
        if( command != DIRECT_IO_LIST_COMMANDS )
        {
            getCommon().directIO(command, data, obj);
        }
        else if( obj instanceof List )
        {
            ((List<Object>)obj).addAll(getCommon().directIO999());
        }
        else
        {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO 999 needs a java.util.List as object");
        }
    }

    @Override
    public String getDeviceServiceDescription() throws JposException
    {
        // Available even when closed; with no Implementation-Version in the package only the class
        // name is returned.
        final Class<?> type = getClassForDeviceServiceVersionDetermination();
        final String version = type.getPackage().getImplementationVersion();
        return type.getName() + (version == null ? "" : ", version " + version);
    }

    @Override
    public int getDeviceServiceVersion() throws JposException
    {
        final String version = getClassForDeviceServiceVersionDetermination().getPackage().getImplementationVersion();
        final Matcher matcher = VERSION_PATTERN.matcher(version == null ? "" : version);
        if( !matcher.matches() )
        {
            return DEFAULT_DEVICE_SERVICE_VERSION;
        }
        // Each part takes three decimal digits: "1.14.2" gives 1*1000000 + 14*1000 + 2 = 1014002;
        // a suffix such as "-SNAPSHOT" after the third number is matched by the trailing .* and
        // ignored.
        return Integer.parseInt(matcher.group(1)) * 1000000 + Integer.parseInt(matcher.group(2)) * 1000 + Integer.parseInt(matcher.group(3));
    }

    @Override
    public String getPhysicalDeviceDescription() throws JposException
    {
        checkIsOpen();
        return getCommon().getPhysicalDeviceDescription();
    }

    @Override
    public String getPhysicalDeviceName() throws JposException
    {
        checkIsOpen();
        return getCommon().getPhysicalDeviceName();
    }

    @Override
    public int getCapPowerReporting() throws JposException
    {
        checkIsOpen();
        return getCommon().getCapPowerReporting();
    }

    @Override
    public int getPowerNotify() throws JposException
    {
        checkIsOpen();
        return powerNotify;
    }

    @Override
    public void setPowerNotify( int powerNotify ) throws JposException
    {
        checkIsOpen();
        // Checks run in order: enabled device, then PN_ENABLED with no power reporting capability,
        // then any value other than PN_ENABLED or PN_DISABLED; each fails with JPOS_E_ILLEGAL and
        // leaves PowerNotify as it was.
        if( deviceEnabled )
        {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "PowerNotify cannot be set while the device is enabled");
        }
        if( powerNotify == JposConst.JPOS_PN_ENABLED && getCommon().getCapPowerReporting() == JposConst.JPOS_PR_NONE )
        {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "PowerNotify cannot be enabled as CapPowerReporting is JPOS_PR_NONE");
        }
        if( powerNotify != JposConst.JPOS_PN_ENABLED && powerNotify != JposConst.JPOS_PN_DISABLED )
        {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "invalid PowerNotify value: " + powerNotify);
        }
        this.powerNotify = powerNotify;
    }

    @Override
    public int getPowerState() throws JposException
    {
        checkIsOpen();
        return powerState;
    }

    @Override
    public boolean getCapStatisticsReporting() throws JposException
    {
        checkIsOpen();
        return getStatistics().getCapStatisticsReporting();
    }

    @Override
    public boolean getCapUpdateStatistics() throws JposException
    {
        checkIsOpen();
        return getStatistics().getCapUpdateStatistics();
    }

    @Override
    public void resetStatistics( String statisticsBuffer ) throws JposException
    {
        checkIsOpen();
        getStatistics().resetStatistics(statisticsBuffer);
    }

    @Override
    public void retrieveStatistics( String[] statisticsBuffer ) throws JposException
    {
        checkIsOpen();
        getStatistics().retrieveStatistics(statisticsBuffer);
    }

    @Override
    public void updateStatistics( String statisticsBuffer ) throws JposException
    {
        checkIsOpen();
        getStatistics().updateStatistics(statisticsBuffer);
    }

    @Override
    public boolean getCapCompareFirmwareVersion() throws JposException
    {
        checkIsOpen();
        return getFirmware().getCapCompareFirmwareVersion();
    }

    @Override
    public boolean getCapUpdateFirmware() throws JposException
    {
        checkIsOpen();
        return getFirmware().getCapUpdateFirmware();
    }

    @Override
    public void compareFirmwareVersion( String firmwareFileName, int[] result ) throws JposException
    {
        checkIsOpen();
        getFirmware().compareFirmwareVersion(firmwareFileName, result);
    }

    @Override
    public void updateFirmware( String firmwareFileName ) throws JposException
    {
        checkIsOpen();
        getFirmware().updateFirmware(firmwareFileName);
    }

    /**
     * Queues a StatusUpdateEvent; an undelivered status of the same SUE group is dropped, so only
     * the newest of them waits. A power status also becomes the PowerState.
     */
    protected void addStatusUpdateEventToQueue( int status ) throws JposException
    {
        checkIsOpen();
        // A status between JPOS_SUE_POWER_ONLINE and JPOS_SUE_POWER_OFF_OFFLINE is stored as
        // PowerState when queued, not when delivered, and whether or not events are frozen.
        if( status >= JposConst.JPOS_SUE_POWER_ONLINE && status <= JposConst.JPOS_SUE_POWER_OFF_OFFLINE )
        {
            powerState = status;
        }
        synchronized( events )
        {
            // Example: with status values A and B in one group and the queue holding A then a
            // directIO event, queueing B removes A and appends B, giving directIO then B; a status
            // in several groups clears the members of each, and a status in no group is just
            // appended.
            for( final List<Integer> group : sueGroups )
            {
                if( group.contains(status) )
                {
                    for( final Iterator<JposEvent> it = events.iterator(); it.hasNext(); )
                    {
                        final JposEvent queued = it.next();
                        if( queued instanceof StatusUpdateEvent && group.contains(((StatusUpdateEvent)queued).getStatus()) )
                        {
                            it.remove();
                        }
                    }
                }
            }
            // callbacks is the one given to open(); the event source is taken from it when the
            // event is queued.
            enqueue(new StatusUpdateEvent(callbacks.getEventSource(), status));
        }
    }

    protected void addDirectIOEventToQueue( int eventNumber, int data, String text ) throws JposException
    {
        checkIsOpen();
        synchronized( events )
        {
            enqueue(new DirectIOEvent(callbacks.getEventSource(), eventNumber, data, text));
        }
    }

    private void enqueue( JposEvent event )
    {
        events.add(event);
        // notifyAll wakes the delivery thread; callers hold the events lock, which notifyAll
        // needs.
        events.notifyAll();
    }

    /**
     * Runs on the delivery thread until close() replaces it; nothing is delivered while
     * FreezeEvents is true.
     */
    private void deliverEvents()
    {
        // The thread compares eventDelivery with itself, so a thread replaced by close() or by a
        // later open() stops at its next check instead of delivering for the new session.
        final Thread me = Thread.currentThread();
        while( true )
        {
            final JposEvent event;
            synchronized( events )
            {
                // It waits while events are frozen or the queue is empty; an interrupt ends the
                // thread.
                while( eventDelivery == me && (freezeEvents || events.isEmpty()) )
                {
                    try
                    {
                        events.wait();
                    }
                    catch( final InterruptedException e )
                    {
                        return;
                    }
                }
                if( eventDelivery != me )
                {
                    return;
                }
                // The event is removed under the lock but fired outside it, so the application's
                // handler can queue new events or change FreezeEvents without deadlock, and
                // queueing never waits for the handler.
                event = events.removeFirst();
            }
            try
            {
                // Every queued event is a StatusUpdateEvent or a DirectIOEvent, as only the two
                // add methods enqueue; the category's pre hook runs before and its post hook after
                // the application's handler, both with null additional data.
                if( event instanceof StatusUpdateEvent )
                {
                    getCommon().preEventDelivery((StatusUpdateEvent)event, null);
                    callbacks.fireStatusUpdateEvent((StatusUpdateEvent)event);
                    getCommon().postEventDelivery((StatusUpdateEvent)event, null);
                }
                else
                {
                    getCommon().preEventDelivery((DirectIOEvent)event, null);
                    callbacks.fireDirectIOEvent((DirectIOEvent)event);
                    getCommon().postEventDelivery((DirectIOEvent)event, null);
                }
            }
            catch( final RuntimeException e )
            {
                // A RuntimeException from a hook or the handler is logged at WARNING and the loop
                // goes on with the next event; the post hook is skipped for that event.
                logger.warn("event delivery to the application failed", e);
            }
        }
    }

    /**
     * The device category's part of the base service.
     */
    public interface ICommon
    {
        /**
         * The category's open receives the parsed configuration; the base class calls close,
         * claim, release and the enable pair only after its own open check.
         */
        int getCapPowerReporting();
        String getPhysicalDeviceDescription();
        String getPhysicalDeviceName();
        void setDeviceEnabledTrue( boolean powerNotifyEnabled ) throws JposException;
        void setDeviceEnabledFalse() throws JposException;
        void open( String logicalName, OSServiceConfiguration deviceConfiguration ) throws JposException;
        void close() throws JposException;
        void claim( int timeout ) throws JposException;
        void release() throws JposException;
        String checkHealthInternal() throws JposException;
        String checkHealthExternal() throws JposException;
        String checkHealthInteractive() throws JposException;
        /**
         * Descriptors returned here are added to the caller's List for directIO 999; other
         * commands go to directIO.
         */
        List<DirectIOCommandDescriptor> directIO999();
        void directIO( int command, int[] data, Object obj ) throws JposException;
        /**
         * Called on the delivery thread around each callback, not on the thread that queued the
         * event.
         */
        void preEventDelivery( DirectIOEvent e, Object additionalData );
        void postEventDelivery( DirectIOEvent e, Object additionalData );
        void preEventDelivery( StatusUpdateEvent e, Object additionalData );
        void postEventDelivery( StatusUpdateEvent e, Object additionalData );
    }

    /** The data input part of a device; a device without input uses NonFunctionalInputDevice. */
    public interface IInputDevice
    {
    }

    /** The output part of a device; a device without output uses NonFunctionalOutputDevice. */
    public interface IOutputDevice
    {
    }

    public interface IFirmware
    {
        boolean getCapCompareFirmwareVersion() throws JposException;
        boolean getCapUpdateFirmware() throws JposException;
        void compareFirmwareVersion( String firmwareFileName, int[] result ) throws JposException;
        void updateFirmware( String firmwareFileName ) throws JposException;
    }

    public interface IStatistics
    {
        boolean getCapStatisticsReporting() throws JposException;
        boolean getCapUpdateStatistics() throws JposException;
        void resetStatistics( String statisticsBuffer ) throws JposException;
        void retrieveStatistics( String[] statisticsBuffer ) throws JposException;
        void updateStatistics( String statisticsBuffer ) throws JposException;
    }

    public static final class NonFunctionalInputDevice implements IInputDevice
    {
    }

    public static final class NonFunctionalOutputDevice implements IOutputDevice
    {
    }

    /**
     * For a device without firmware update: both Cap getters give false and both operations throw
     * JPOS_E_ILLEGAL.
     */
    public static final class NonFunctionalFirmwareDevice implements IFirmware
    {
        @Override
        public boolean getCapCompareFirmwareVersion()
        {
            return false;
        }

        @Override
        public boolean getCapUpdateFirmware()
        {
            return false;
        }

        @Override
        public void compareFirmwareVersion( String firmwareFileName, int[] result ) throws JposException
        {
            throw notSupported("compareFirmwareVersion");
        }

        @Override
        public void updateFirmware( String firmwareFileName ) throws JposException
        {
            throw notSupported("updateFirmware");
        }
    }

    /**
     * Same pattern for statistics: the Cap getters give false, the three operations throw
     * JPOS_E_ILLEGAL.
     */
    public static final class NonFunctionalStatisticsDevice implements IStatistics
    {
        @Override
        public boolean getCapStatisticsReporting()
        {
            return false;
        }

        @Override
        public boolean getCapUpdateStatistics()
        {
            return false;
        }

        @Override
        public void resetStatistics( String statisticsBuffer ) throws JposException
        {
            throw notSupported("resetStatistics");
        }

        @Override
        public void retrieveStatistics( String[] statisticsBuffer ) throws JposException
        {
            throw notSupported("retrieveStatistics");
        }

        @Override
        public void updateStatistics( String statisticsBuffer ) throws JposException
        {
            throw notSupported("updateStatistics");
        }
    }

    private static JposException notSupported( String method )
    {
        // Message example: "updateFirmware is not supported by this device".
        return new JposException(JposConst.JPOS_E_ILLEGAL, method + " is not supported by this device");
    }

    public static final class Util
    {
        private Util()
        {
            // prevents instantiation
        }

        /**
         * Creates the class named by the entry's deviceAdapterClass property through its
         * no-argument constructor.
         */
        public static <T> T instantiateDeviceAdapter( Class<T> type, JposEntry entry ) throws JposException
        {
            // The property may be a String or a typed value; its toString, trimmed, is the class
            // name.
            final Object className = entry.getPropertyValue("deviceAdapterClass");
            if( className == null )
            {
                throw new JposException(JposConst.JPOS_E_NOSERVICE, "configuration entry 'deviceAdapterClass' is missing");
            }
            try
            {
                // A missing class, a class that is not a T (ClassCastException from asSubclass),
                // no no-argument constructor or a constructor that throws all end as
                // JPOS_E_NOSERVICE with the cause attached.
                return Class.forName(className.toString().trim()).asSubclass(type).getDeclaredConstructor().newInstance();
            }
            catch( final ReflectiveOperationException | ClassCastException e )
            {
                throw new JposException(JposConst.JPOS_E_NOSERVICE, "cannot instantiate " + type.getSimpleName() + " '" + className + "': " + e, e);
            }
        }
    }
}
