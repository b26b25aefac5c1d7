/*
 * Implements the JavaPOS 1.13 CashDrawer service on top of a device adapter, which does all
 * hardware work. The adapter reports drawer, power and device-specific changes back through
 * BackReference. BackReference records the last status of each kind, queues a status update event
 * only when the value changes and the service is enabled or enabling, and wakes any thread blocked
 * in waitForDrawerClose. On enable, the last known statuses are replayed as initial events. A
 * background AlarmProvider thread beeps only while a drawer stays open past the beep timeout.
 * Claiming goes through a named semaphore shared by every instance with the same claim id, and
 * open() must succeed before any claim or claim check, since it creates the Claimer.
 */
package com.wn.retail.jpos113.cashdrawer;

import com.dn.retail.utils.TimeoutCalculator;
import com.wn.log.WNLogger;
import com.wn.retail.io.jna.IBeeper;
import com.wn.retail.io.jna.JnaFactory;
import com.wn.retail.io.jna.exception.JnaException;
import com.wn.retail.jpos.DirectIOCommandDescriptor;
import com.wn.retail.jpos113.IBaseService;
import com.wn.retail.jpos113.OSServiceConfiguration;
import com.wn.retail.jpos113.WNCommonDevice;
import com.wn.retail.jpos113base.comm.SemClaimer;

import java.util.ArrayList;
import java.util.List;

import jpos.CashDrawerConst;
import jpos.JposConst;
import jpos.JposException;
import jpos.events.DirectIOEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.CashDrawerService113;

/**
 * <p><!--Title--> JavaPOS CashDrawer CI jpos.services.CashDrawerService113 implementation class</p>
 *
 *
 *  <ul>
 *   <li>Device Category = <b>CashDrawer</b></li>
 *   <li>Jpos Release = <b>1.13</b></li>
 *  </ul>
 *
 *
 */
public final class WNCashDrawer extends WNCommonDevice implements CashDrawerService113, IBaseService
{
    public static final String SVN_REVISION = "$Revision: 38731 $"; //SVN revision number $Rev$
    public static final String SVN_DATE = "$LastChangedDate:: 2017-06-30 09:28:43#$"; //SVN change date $Date$

    /**
     * Longest single idle wait of the alarm thread in milliseconds, so it rechecks its flags at
     * least every 10 seconds even without a notify.
     */
    private static final long ALARM_THREAD_WAIT_TIME = 10000;

    /**
     * Returned by getCommon(), so the base class reaches open, claim, enable and health checks
     * through it; it also holds the device adapter.
     */
    private final CashDrawerAbstraction cashDrawerAbstraction = new CashDrawerAbstraction();
    /**
     * These four objects are returned unchanged by getInputDevice(), getOutputDevice(),
     * getFirmware() and getStatistics().
     */
    private final IInputDevice inputDeviceAbstracion = new NonFunctionalInputDevice();
    private final IOutputDevice outputDeviceAbstracion = new NonFunctionalOutputDevice();
    private final IFirmware firmwareAbstraction = new NonFunctionalFirmwareDevice();
    private final IStatistics statisticsAbstraction = new NonFunctionalStatisticsDevice();

    /**
     * Handed to the adapter in the constructor; its public methods are the path by which drawer,
     * power and device-specific events enter this service.
     */
    private final BackReference backReference = new BackReference();

    /**
     * used for BEEP-Alarm while waitForDrawerClose(...).
     */
    private final AlarmProvider alarmProvider = new AlarmProvider();

    /**
     * various JPOS CashDrawer properties
     */
    private Claimer claimer = null;
    /**
     * These capability properties keep their defaults until open() copies them from the adapter's
     * open caps.
     */
    private int capPowerReporting = 0;
    private String physicalDeviceName = "";
    private String physicalDeviceDescription = "";
    private boolean capStatus = false;
    private boolean capStatusMultiDrawerDetect = false;

    /**
     * Set before the adapter is enabled and cleared on disable or on a failed enable; event
     * callbacks and waiting threads read it without a lock, hence volatile.
     */
    private volatile boolean isEnabledOrEnabling = false; //used for synchronized check in waitForDrawerClose()
    /**
     * Monitor that waitForDrawerClosed waits on; it is notified on every drawer report, on any
     * non-online power status and on disable, so the waiter re-evaluates its exit conditions.
     */
    private final Object syncDrawerStatus = new Object();

    /**
     * Last drawer state the adapter reported, false until the first report; read without a lock by
     * getDrawerOpened and the wait loop.
     */
    private volatile boolean isAtLeastOneDrawerOpen = false;
    /**
     * Starts true so a wait can proceed before any power report arrives; any power status other
     * than ONLINE clears it.
     */
    private volatile boolean isDeviceOnline = true;

    /**
     * configuration value <code>openDrawerStatusValidationTimeout</code>
     **/
    private int confOpenDrawerWaitForOpenTime = -1;


    /**
     * C'tor
     * @param deviceAdapter the device adapter to use.
     * @param logger the logger to use.
     */
    public WNCashDrawer( IWNCashDrawerDeviceAdapter deviceAdapter, WNLogger logger )
    {
        // The base class receives a single group holding the drawer-open and drawer-closed status
        // codes.
        super(createCashDrawerSUEGroups(), logger );

        cashDrawerAbstraction.device = deviceAdapter;
        // From here on, the adapter may call back into BackReference at any time, even before open
        // or enable.
        cashDrawerAbstraction.device.setWNCashDrawerBackReference(backReference);
        
        // The alarm thread lives as long as this instance, idling until alarmOn(); only
        // deleteInstance() ends it.
        alarmProvider.start();
    }

    private static final List<List<Integer>> createCashDrawerSUEGroups()
    {
        List<Integer> innerList = new ArrayList<Integer>();
        innerList.add(CashDrawerConst.CASH_SUE_DRAWEROPEN);
        innerList.add(CashDrawerConst.CASH_SUE_DRAWERCLOSED);
        List<List<Integer>> ret = new ArrayList<List<Integer>>();
        ret.add(innerList);
        return ret;
    }

    /**
     * CashDrawer specific logic handled by polymorphism.
     */
    private final class CashDrawerAbstraction implements ICommon
    {
        /**
         * Kept so that createInitialEvents() knows whether a power status may be replayed; it must
         * be set before that call.
         */
        private boolean isPowerNotificationEnabled = false;

        private IWNCashDrawerDeviceAdapter device;

        @Override
        public int getCapPowerReporting()
        {
            return capPowerReporting;
        }

        @Override
        public String getPhysicalDeviceDescription()
        {
            return physicalDeviceDescription;
        }

        @Override
        public String getPhysicalDeviceName()
        {
            return physicalDeviceName;
        }

        @Override
        public void setDeviceEnabledTrue(boolean powerNotifyEnabled) throws JposException
        {
            isEnabledOrEnabling = true; //set first because enableDevice() may send device driver events immediately
            isPowerNotificationEnabled = powerNotifyEnabled;
            try
            {
                // Flags are cleared, then the last known statuses are replayed before the adapter
                // is enabled. Any event the adapter sends during enableDevice sets a flag itself,
                // so the warnings below appear only when neither a replay nor an adapter event
                // produced an initial status.
                backReference.resetFlags();
                backReference.createInitialEvents();
                device.enableDevice(powerNotifyEnabled);
                if(isPowerNotificationEnabled && !backReference.initialPowerStatusEventCreated)
                {
                    getLogger().warn("device adapter did not notified initial power state!");
                }
                if(!backReference.initialDrawerStatusEventCreated)
                {
                    getLogger().warn("device adapter did not notified initial drawer state!");
                }
            }
            catch (final JposException je)
            {
                // Rolls back both flags so that callbacks stop queueing events after a failed
                // enable.
                isPowerNotificationEnabled = false;
                isEnabledOrEnabling = false;
                throw je; //rethrow
            }
        }

        @Override
        public void setDeviceEnabledFalse() throws JposException
        {
            // The flags are cleared before the notify so that a woken waiter sees the service as
            // disabled and throws JPOS_E_DISABLED. The adapter is disabled only after waiters have
            // been released.
            isPowerNotificationEnabled = false;
            isEnabledOrEnabling = false;

            //wake up a pending waitForDrawerClose() so it can abort
            synchronized (syncDrawerStatus)
            {
                syncDrawerStatus.notifyAll();
            }
            device.disableDevice();
        }

        @Override
        public void open(String logicalName, OSServiceConfiguration deviceConfiguration) throws JposException
        {
            // Example: a configured 0 becomes 1, any negative value becomes -1, and 3000 stays
            // 3000.
            confOpenDrawerWaitForOpenTime = deviceConfiguration.getOptionalValue("openDrawerStatusValidationTimeout", -1);
            if (confOpenDrawerWaitForOpenTime < 0)
            {
                confOpenDrawerWaitForOpenTime = -1;
            }
            else if (confOpenDrawerWaitForOpenTime == 0)
            {
                confOpenDrawerWaitForOpenTime = 1;
            }
            // The adapter is opened first; its caps supply the properties and the claim id.
            final WNCashDrawerOpenCaps openCaps = device.open(logicalName, deviceConfiguration);
            //initialize jpos properties
            capPowerReporting = openCaps.getCapPowerReporting();
            physicalDeviceName = openCaps.getPhysicalDeviceName();
            physicalDeviceDescription = openCaps.getPhysicalDeviceDescription();
            capStatus = openCaps.getCapStatus();
            capStatusMultiDrawerDetect = openCaps.getCapStatusMultiDrawerDetect();
            try
            {
                // If the semaphore cannot be created, the adapter is closed again so that a failed
                // open leaves nothing open. The original exception is rethrown and a close failure
                // is only logged.
                claimer = new Claimer(openCaps.getClaimId(), getLogger());
            }
            catch(final JposException je)
            {
                try{device.close();}
                    catch(final JposException je2) { getLogger().warn("ignored exception at close()",je2); }
                throw je; //rethrow
            }
        }

        @Override
        public void close() throws JposException
        {
            device.close();
        }

        @Override
        public void claim(int timeout) throws JposException
        {
            // Relies on the claimer set by a successful open().
            claimer.claim(timeout);
        }

        @Override
        public void release() throws JposException
        {
            claimer.release();
        }

        @Override
        public String checkHealthInternal() throws JposException
        {
            // Each health check refuses with JPOS_E_CLAIMED while another instance holds the
            // claim, then requires the device to be enabled before delegating to the adapter.
            claimer.checkNotClaimedBySomeoneElse();
            checkIsEnabled();
            return device.checkHealthInternal();
        }

        @Override
        public String checkHealthExternal() throws JposException
        {
            claimer.checkNotClaimedBySomeoneElse();
            checkIsEnabled();
            return device.checkHealthExternal();
        }

        @Override
        public String checkHealthInteractive() throws JposException
        {
            claimer.checkNotClaimedBySomeoneElse();
            checkIsEnabled();
            return device.checkHealthInteractive();
        }

        @Override
        public List<DirectIOCommandDescriptor> directIO999()
        {
            // The result is always a fresh list: a null from the adapter or any throwable yields
            // an empty list and a logged warning instead of an exception.
            List<DirectIOCommandDescriptor> supportedDirectIOCommands = new ArrayList<DirectIOCommandDescriptor>();
            try
            {
                List<DirectIOCommandDescriptor> supportedAdapterDirectIOCommands = device.directIO999();
                if (supportedAdapterDirectIOCommands != null)
                    supportedDirectIOCommands.addAll(supportedAdapterDirectIOCommands);
            }
            catch(final Throwable t)
            {
                getLogger().warn("query supported device-adapter directIO's failed", t );
            }
            return supportedDirectIOCommands;
        }

        @Override
        public void directIO(int command, int[] data, Object obj) throws JposException
        {
            device.directIO(command,data,obj);
        }

        /**
         * The event delivery hooks do nothing for this device.
         */
        @Override
        public void preEventDelivery( DirectIOEvent e, Object additionalData )
        {
        }

        @Override
        public void postEventDelivery( DirectIOEvent e, Object additionalData )
        {
        }

        @Override
        public void preEventDelivery( StatusUpdateEvent e, Object additionalData )
        {
        }

        @Override
        public void postEventDelivery( StatusUpdateEvent e, Object additionalData )
        {
        }
    }
    

    /**
     * Callback target for the adapter; it turns reported state changes into queued events and
     * wakes threads waiting for the drawer to close.
     */
    public final class BackReference
    {
        /**
         * Guards the initial-event flags and the queueing of status events, so that a replay in
         * createInitialEvents and an adapter callback during enableDevice cannot both queue an
         * initial event.
         */
        private final Object syncSUEEventDelivery = new Object();
        /**
         * -1 means no status has been reported yet; the last value is stored even while disabled,
         * so the next enable can replay it.
         */
        private int lastKnownPowerStatus = -1;
        private int lastKnownDrawerStatus = -1;
        private boolean initialPowerStatusEventCreated = false;
        private boolean initialDrawerStatusEventCreated = false;

        private void resetFlags()
        {
            initialPowerStatusEventCreated = false;
            initialDrawerStatusEventCreated = false;
        }

        /**
         * Example: a drawer-closed report while disabled stores DRAWERCLOSED without queueing; the
         * next enable queues exactly one DRAWERCLOSED event here and sets the flag. The power
         * status is replayed only when power notification is on.
         */
        private void createInitialEvents()
        {
            synchronized(syncSUEEventDelivery)
            {
                if(    lastKnownPowerStatus != -1
                    && !initialPowerStatusEventCreated
                    && cashDrawerAbstraction.isPowerNotificationEnabled )
                {
                    addStatusUpdateEvent(lastKnownPowerStatus);
                    initialPowerStatusEventCreated = true;
                }

                if(lastKnownDrawerStatus != -1 && !initialDrawerStatusEventCreated)
                {
                    addStatusUpdateEvent(lastKnownDrawerStatus);
                    initialDrawerStatusEventCreated = true;
                }
            }
        }

        /**
         * Drawer opened event. Called by device adapter.
         */
        public void onDrawerOpened()
        {
            setDrawerState(true);
        }

        /**
         * Drawer closed event. Called by device adapter.
         */
        public void onDrawerClosed()
        {
            setDrawerState(false);
        }

        private void setDrawerState(boolean isDrawerOpen)
        {
            // The state is stored and waiters are woken before the duplicate check, so a waiter
            // reacts to every report, including a repeated one.
            isAtLeastOneDrawerOpen = isDrawerOpen;
            synchronized (syncDrawerStatus)
            {
                syncDrawerStatus.notifyAll();
            }

            // Only a warning; the event is still processed.
            if(!capStatus)
            {
                logger().warn( "received Drawer Status Event but CapStatus==false" );
            }
            int status = isDrawerOpen ? CashDrawerConst.CASH_SUE_DRAWEROPEN : CashDrawerConst.CASH_SUE_DRAWERCLOSED;

            //no status change => no event
            if(lastKnownDrawerStatus == status)
            {
                logger().trace("Drawer-StatusUpdateEvent ignored as status is unchanged");
                return;
            }

            // Stored even when disabled, so the value can be replayed on the next enable.
            lastKnownDrawerStatus = status;
            if(!isEnabledOrEnabling)
            {
                logger().debug("Drawer-StatusUpdateEvent ignored since service not enabled");
                return;
            }

            synchronized(syncSUEEventDelivery) //synchronized with setDeviceEnabledTrue() because of possible
            {                                  //"initial" events coming immediately from device adapter
                initialDrawerStatusEventCreated = true;
                addStatusUpdateEvent(status);
            }
        }

        public void onPowerStatusChanged(int status )
        {
            // Unknown values are only logged; they are still stored and queued like known ones.
            if( status != JposConst.JPOS_PS_OFF &&
                status != JposConst.JPOS_PS_OFF_OFFLINE &&
                status != JposConst.JPOS_PS_OFFLINE &&
                status != JposConst.JPOS_PS_ONLINE )
            {
                WNCashDrawer.super.getLogger().warn("Ignored unknown POWER-STATUS SUE = "+status);
            }

            // Any value other than ONLINE, including an unknown one, counts as offline and wakes
            // waiters, which then throw JPOS_E_OFFLINE.
            isDeviceOnline = (status == JposConst.JPOS_PS_ONLINE);
            if( !isDeviceOnline )
            {
                synchronized (syncDrawerStatus)
                {
                    syncDrawerStatus.notifyAll();
                }
            }

            //no status change => no event
            if(lastKnownPowerStatus == status)
            {
                logger().debug("Power-StatusUpdateEvent ignored since status unchanged");
                return;
            }

            lastKnownPowerStatus = status;
            if(!isEnabledOrEnabling)
            {
                logger().debug("Power-StatusUpdateEvent ignored since service not enabled");
                return;
            }

            synchronized(syncSUEEventDelivery) //synchronized with setDeviceEnabledTrue() because of possible
            {                                  //"initial" events coming immediately from device adapter
                initialPowerStatusEventCreated = true;
                addStatusUpdateEvent(status);
            }
        }

        /**
         * Exceptions from queueing are logged and never reach the adapter's calling thread.
         */
        public void onDeviceSpecificEventOccurred(int eventNumber, int data, String text)
        {
            try{
                WNCashDrawer.super.addDirectIOEventToQueue(eventNumber, data, text);
            }
            catch(final Exception e)
            {
                WNCashDrawer.super.getLogger().warn("DirectIOEvent creation failed due to following exception: ",e);
            }
        }

        public WNLogger logger()
        {
            return WNCashDrawer.super.getLogger();
        }

        /**
         * Same contract as for DirectIO events: a queueing failure is logged and swallowed.
         */
        private final void addStatusUpdateEvent(int status)
        {
            try{
                WNCashDrawer.super.addStatusUpdateEventToQueue(status);
            }
            catch(final Exception e)
            {
                WNCashDrawer.super.getLogger().warn("StatusUpdateEvent creation failed due to following exception: ",e);
            }
        }
    }


    /**
     * Both capability getters only require the device to be open.
     */
    @Override
    public boolean getCapStatusMultiDrawerDetect() throws JposException
    {
        checkIsOpen();
        return capStatusMultiDrawerDetect;
    }

    @Override
    public boolean getCapStatus() throws JposException
    {
        checkIsOpen();
        return capStatus;
    }

    /**
     * Without CapStatus, the result is always false; otherwise it is the last reported state,
     * which is false before any report.
     */
    @Override
    public boolean getDrawerOpened() throws JposException
    {
        checkIsOpen();
        checkIsEnabled();
        if( !capStatus )
        {
            return false;
        }

        return isAtLeastOneDrawerOpen;
    }

    /**
     * The order of checks is open, then enabled, then not claimed by another instance; the adapter
     * receives the normalized validation timeout.
     */
    @Override
    public void openDrawer() throws JposException
    {
        checkIsOpen();
        checkIsEnabled();
        claimer.checkNotClaimedBySomeoneElse();

        cashDrawerAbstraction.device.openDrawer(confOpenDrawerWaitForOpenTime);
    }

    /**
     * Works in two phases. Example: with beepTimeout 5000, it waits up to 5 s; if a drawer is
     * still open, it starts the alarm and waits without limit until the drawer closes, the service
     * is disabled or the device goes offline. The finally block stops the alarm on every exit,
     * including exceptions.
     */
    @Override
    public void waitForDrawerClose(int beepTimeout, int beepFrequency, int beepDuration, int beepDelay) throws JposException
    {
        checkIsOpen();
        checkIsEnabled();
        claimer.checkNotClaimedBySomeoneElse();

        // Without drawer status there is nothing to wait for, so the call returns immediately.
        if( !capStatus )
        {
            return;
        }

        waitForDrawerClosed( beepTimeout ); //wait for beepTime but return immediately if drawer got closed
        if(isAtLeastOneDrawerOpen) // we've got a timeout!
        {
            try
            {
                alarmProvider.alarmOn(beepFrequency, beepDuration, beepDelay);

                //wait until the drawer gets closed
                waitForDrawerClosed( Integer.MAX_VALUE );
            }
            finally
            {
                alarmProvider.alarmOff();
            }
        }
    }

    /**
     * Returns when the drawer closes or the timeout passes, and throws if the service is disabled
     * or goes offline during the wait. The unlocked first check skips the monitor when the drawer
     * is already closed.
     */
    private void waitForDrawerClosed( int timeout ) throws JposException
    {
        if( isAtLeastOneDrawerOpen )
        {
            synchronized (syncDrawerStatus)
            {
                TimeoutCalculator timeoutCalculator = new TimeoutCalculator( timeout );
                // The loop rechecks after each wake-up, because notifies also come from reports
                // that leave the drawer open, and from power and disable changes.
                while( !timeoutCalculator.isTimeout() && isAtLeastOneDrawerOpen )
                {
                    if(!isEnabledOrEnabling) //since device enable state my change during wait mechanics
                        throw new JposException(JposConst.JPOS_E_DISABLED, "waitForDrawerClosed(...) aborted as DeviceEnabled == false");

                    if( !isDeviceOnline ) //since power state my change during wait mechanics
                        throw new JposException(JposConst.JPOS_E_OFFLINE, "waitForDrawerClosed(...) aborted as device is offline");

                    try
                    {
                        syncDrawerStatus.wait( timeoutCalculator.getNextTimeout() );
                    }
                    catch (final InterruptedException e)
                    {
                        Thread.currentThread().interrupt(); //activate interrupt
                    }
                }
            }
        }
    }


    /* cleanup
     * @throws JposException
     */
    @Override
    public void deleteInstance() throws JposException
    {
        // Cleanup here only stops the alarm thread.
        alarmProvider.deleteInstance();
    }

    @Override
    protected ICommon getCommon()
    {
        return cashDrawerAbstraction;
    }

    @Override
    protected IOutputDevice getOutputDevice()
    {
        return outputDeviceAbstracion;
    }

    @Override
    protected IInputDevice getInputDevice()
    {
        return inputDeviceAbstracion;
    }

    @Override
    protected IFirmware getFirmware()
    {
        return firmwareAbstraction;
    }

    @Override
    protected IStatistics getStatistics()
    {
        return statisticsAbstraction;
    }

    @Override
    protected Class<?> getClassForDeviceServiceVersionDetermination()
    {
        // The adapter's class, not this one, is used for service version determination.
        return cashDrawerAbstraction.device.getClass();
    }


    /**
     * Background beeper. While shouldWait is true, it idles on syncWait; otherwise it repeats a
     * blocking beep followed by a pause of beepDelay until alarmOff() or deleteInstance() sets the
     * flags and notifies.
     */
    private final class AlarmProvider extends Thread
    {
        /**
         * The beeper is obtained once, when this instance is constructed.
         */
        private final IBeeper beeper = JnaFactory.getBeeper();
        private final Object syncWait = new Object();
        private volatile boolean shouldFinish = false;
        private volatile boolean shouldWait = true;
        private int beepFrequency = 0;
        private int beepDuration = 0;
        private int beepDelay = 0;
        /**
         * Cleared after the first JnaException; every later beep for the rest of this instance's
         * life is skipped.
         */
        private boolean beeperEnabled = true;

        @Override
        public void run()
        {
            while(!shouldFinish)
            {
                synchronized(syncWait)
                {
                    // While idle, the thread wakes at most every ALARM_THREAD_WAIT_TIME and loops
                    // to recheck shouldFinish.
                    if(shouldWait)
                    {
                        try{syncWait.wait(ALARM_THREAD_WAIT_TIME);}
                            catch(final InterruptedException e){ Thread.currentThread().interrupt(); }
                        continue;
                    }
                }
                //endless loop beep alarm
                beep(beepFrequency,beepDuration);

                // Pause between beeps, ended early by a notify from alarmOff() or
                // deleteInstance(). Example: with duration 200 and delay 1000, each cycle is a 200
                // ms beep followed by a pause of up to 1 s.
                TimeoutCalculator timeoutCalculator = new TimeoutCalculator( beepDelay );
                while(!shouldFinish && !shouldWait && !timeoutCalculator.isTimeout())
                {
                    synchronized(syncWait)
                    {
                        try{syncWait.wait(timeoutCalculator.getNextTimeout());}
                            catch(final InterruptedException e){ Thread.currentThread().interrupt(); }
                    }
                }
            }
        }

        private void beep( int beepFrequency, int beepDuration )
        {
            if( beeperEnabled )
            {
                try
                {
                    beeper.blockingBeep(beepFrequency, beepDuration);
                }
                catch( JnaException e )
                {
                    beeperEnabled = false;
                    getLogger().error("beep() failed due to " + e.getMessage(), e);
                    getLogger().warn("beep() is disabled now!");
                }
            }
        }

        /**
         * called from waitForDrawerClose() to start the alarm
         * @param beepFrequency
         * @param beepDuration
         * @param beepDelay
         */
        public void alarmOn( int beepFrequency, int beepDuration, int beepDelay )
        {
            // The parameters are written before the volatile shouldWait, so the thread that sees
            // false also sees these values.
            this.beepFrequency = beepFrequency;
            this.beepDuration = beepDuration;
            this.beepDelay = beepDelay;
            shouldWait = false;
            synchronized(syncWait){ syncWait.notifyAll(); }
        }

        /**
         *  called from waitForDrawerClose() to stop the alarm
         */
        public void alarmOff( )
        {
            shouldWait = true;
            synchronized(syncWait){ syncWait.notifyAll(); }
        }

        /**
         * shouldWait is cleared too, so that neither the idle wait nor the delay loop holds the
         * thread once it is woken.
         */
        public void deleteInstance( )
        {
            shouldFinish = true;
            shouldWait = false;
            synchronized(syncWait){ syncWait.notifyAll(); }
        }
    }



    /**
     * Per-instance claim state backed by a named semaphore; the static lock serializes claim
     * checks across all instances in the process.
     */
    private static class Claimer
    {
        //shared synchronization object for all WNCashDrawer instances
        private static final Object syncClaim = new Object();

        /**
         * Set only after a successful semaphore claim and cleared by release(); it tells this
         * instance's claim apart from another instance's.
         */
        private boolean isCashDrawerClaimedByMe = false;
        private final SemClaimer semClaimer;

        private Claimer( String id, WNLogger logger)  throws JposException
        {
            try
            {
                // Instances whose open caps give the same claim id use the same semaphore name,
                // and so compete for one claim.
                semClaimer = new SemClaimer( "WNCashDrawer-"+id); //create reference to semClaimer instance
            }
            catch(final Exception e)
            {
                throw new JposException(JposConst.JPOS_E_FAILURE, "initialize Claimer failed: "+e.getMessage(), e );
            }
            catch(final Throwable t)
            {
                // Throwables that are not Exceptions are logged and then wrapped, so open() sees
                // only a JposException.
                logger.error("Creating SemClaimer instance failed with NONE-JposException: "+t.getMessage(),t);
                throw new JposException(JposConst.JPOS_E_FAILURE, "initialize Claimer failed: "+t.getMessage(), new Exception(t) );
            }
        }

        public void claim(int timeout) throws JposException
        {
            synchronized (syncClaim)
            {
                // Any recorded owner name fails the claim with JPOS_E_CLAIMED before the semaphore
                // is touched.
                throwExceptionIfClaimed() ;
                final int retClaim = semClaimer.claim(timeout, "WNCashDrawerDeviceService"); // claim the device;
                // A non-success return becomes JPOS_E_FAILURE and leaves the flag false.
                if(retClaim != JposConst.JPOS_SUCCESS)
                {
                    throw new JposException(JposConst.JPOS_E_FAILURE, "claim failed");
                }
                isCashDrawerClaimedByMe = true;
            }
        }

        public void release()
        {
            synchronized (syncClaim)
            {
                // Releasing without holding the claim is a no-op.
                if (isCashDrawerClaimedByMe)
                {
                    semClaimer.release();       // had the device locked -> unlock it
                    isCashDrawerClaimedByMe = false;
                }
            }
        }

        /**
         * throws JPOS_E_CLAIMED if another instance holds the claim
         */
        private void  checkNotClaimedBySomeoneElse() throws JposException
        {
            synchronized (syncClaim)
            {
                // The holder of the claim skips the check, so it may operate while claimed.
                if (!isCashDrawerClaimedByMe)
                {
                    throwExceptionIfClaimed();
                }
            }
        }

        private void throwExceptionIfClaimed() throws JposException
        {
            final String currentApplication = semClaimer.getApplName();
            // A null owner name is reported as an internal failure; a non-empty one means another
            // instance holds the claim.
            if (currentApplication == null)
            {
                throw new JposException(JposConst.JPOS_E_FAILURE, "internal error while claim check");
            }
            if (currentApplication.length() > 0)
            {
                throw new JposException(JposConst.JPOS_E_CLAIMED, "operation not allowed while cash drawer is claimed by another instance");
            }
        }
    }

}
