/*
 * Drives a cash drawer on a serial port through a DCAL retail device, sharing one status tracker
 * per configured port among all adapters opened on it. open builds the configuration and takes a
 * counted reference to the port's StatusTracker, whose constructor starts two threads. The tracker
 * thread polls the drawer with status requests while at least one listener is registered, and an
 * InputProcessor thread receives DCAL input, parses status and id replies, and fires queued drawer
 * states to listeners. enableDevice registers the service's back reference; the first listener
 * claims and enables the device, requests the id and waits for the id and first status replies,
 * and removing the last listener pauses polling and releases the device. close drops the
 * reference, and the last reference stops both threads and closes the device.
 */
package com.wn.retail.jpos113.cashdrawer;

import com.dn.retail.utils.TimeoutCalculator;
import com.wn.log.WNLogger;
import com.wn.retail.jpos.DirectIOCommandDescriptor;
import com.wn.retail.jpos113.OSServiceConfiguration;
import com.wn.retail.jpos113.dcal.DCALEventListener;
import com.wn.retail.jpos113.dcal.IRetailDevice;
import com.wn.retail.jpos113.dcal.TraceRetailDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jpos.JposConst;
import jpos.JposException;

/**
 * Device adapter for RS232-based MultiInterfaceHub cash drawer.
 */
public final class DeviceAdapterRS232 implements IWNCashDrawerDeviceAdapter {
    
    /**
     * Reply text the input processor looks for to accept an id answer; its length, 11 characters,
     * also bounds the buffer kept for unmatched input.
     */
    private final static String CASH_DRAWER_ID = "Cash Drawer";
    /**
     * Sent by the polling thread after every poll interval while tracking is active; the device
     * answers with a status byte parsed in inputAvailable.
     */
    private final static byte[] CMD_REQUEST_STATUS = new byte[] { 0x1B, 0x75};
    /**
     * Sent once per openDrawer call.
     */
    private final static byte[] CMD_REQUEST_OPEN = new byte[] { 0x1B, 0x70 };
    /**
     * Sent once when tracking starts; the reply must contain CASH_DRAWER_ID before the status wait
     * begins.
     */
    private final static byte[] CMD_REQUEST_ID = new byte[] { 0x1D, 0x49};
    /**
     * One tracker per port name, shared by every adapter opened on that port; changes to the map
     * and to a tracker's reference counter are synchronized on this map.
     */
    private final static Map<String,StatusTracker> instances = new HashMap<String,StatusTracker>();
    private AdapterConfiguration configuration = null;
    /**
     * Shared tracker for this adapter's port, set by open and cleared by close.
     */
    private StatusTracker statusTracker = null;
    private WNCashDrawer.BackReference wnCashDrawer = null;
    private WNLogger logger = null;

    /**
     * Needs to run before open, because a tracker created in open takes the logger stored here.
     */
    @Override
    public void setWNCashDrawerBackReference( final WNCashDrawer.BackReference wnCashDrawer ) {
        this.wnCashDrawer = wnCashDrawer;
        this.logger = wnCashDrawer.logger();
    }

    /**
     * Builds the configuration first, so an invalid port or dcalClass entry throws before any
     * tracker is counted. Looks up or creates the port's tracker under the map lock and increments
     * its counter; a tracker is put in the map only after its constructor returns, so a
     * constructor failure leaves no entry. A repeated open on the same adapter still increments
     * the counter but keeps the tracker already held. The claim id is the port name, so it is the
     * same for all adapters on one port.
     */
    @Override
    public WNCashDrawerOpenCaps open( final String logicalName, final OSServiceConfiguration deviceConfiguration ) throws JposException {

        this.configuration = new AdapterConfiguration( logicalName, deviceConfiguration );

        synchronized( DeviceAdapterRS232.instances ) {
            if( !DeviceAdapterRS232.instances.containsKey( this.configuration.portName ) ) {
                DeviceAdapterRS232.instances.put( this.configuration.portName, new StatusTracker( this.configuration, this.logger ) );
            }
            DeviceAdapterRS232.instances.get( this.configuration.portName ).referenceCounter++;
        }

        if( this.statusTracker == null ) {
            this.statusTracker = DeviceAdapterRS232.instances.get( this.configuration.portName );
        }
        else {
            this.logger.warn( "re-using context instance (consecutive open call?)" );
        }

        return new WNCashDrawerOpenCaps.Builder()
            .setCapPowerReporting( JposConst.JPOS_PR_NONE )
            .setPhysicalDeviceName( "MultiInterfaceHub-CashDrawer" )
            .setPhysicalDeviceDescription( "RS232-CashDrawer connected to Multi-Interface-Hub" )
            .setClaimId( this.configuration.portName )
            .setCapStatus( true )
            .build();
    }

    /**
     * Decrements the port's counter; at zero or below the entry is removed and this adapter
     * disposes the tracker. Example: two adapters open the same port (counter 2); the first close
     * leaves 1 and drops only its own reference, the second reaches 0 and stops the threads. When
     * the port has no entry, lastReference stays true and this adapter's tracker is disposed.
     * Disposal runs after the map lock is released, so its join of up to pollingThreadJoinTime
     * does not hold up open or close on other ports.
     */
    @Override
    public void close() throws JposException {
        // the shared tracker is only disposed when its last reference is gone
        boolean lastReference = true;
        synchronized( DeviceAdapterRS232.instances ) {
            if( DeviceAdapterRS232.instances.containsKey( this.configuration.portName ) ) {
                StatusTracker st = DeviceAdapterRS232.instances.get( this.configuration.portName );
                st.referenceCounter--;
                if( st.referenceCounter <= 0 ) {
                    DeviceAdapterRS232.instances.remove( this.configuration.portName );
                }
                else {
                    lastReference = false;
                }
            }
        }
        if( lastReference ) {
            this.statusTracker.disposeReference();
        }
        this.statusTracker = null;
    }

    /**
     * Registers this service's back reference with the tracker; the first listener on the port
     * starts tracking, which throws if the id or first status reply does not arrive within
     * dcalReadTimeout.
     */
    @Override
    public void enableDevice( final boolean powerNotifyEnabled ) throws JposException {
        this.statusTracker.addStatusListener( this.wnCashDrawer );
    }

    /**
     * When no listener remains, the tracker pauses polling and disables and releases the device,
     * even if other adapters still hold open references.
     */
    @Override
    public void disableDevice() throws JposException {
        this.statusTracker.removeStatusListener( this.wnCashDrawer );
    }

    /**
     * The three health checks and directIO all fail with JPOS_E_ILLEGAL.
     */
    @Override
    public String checkHealthInternal() throws JposException {
        throw createNotSupportedException();
    }

    @Override
    public String checkHealthExternal() throws JposException {
        throw createNotSupportedException();
    }

    @Override
    public String checkHealthInteractive() throws JposException {
        throw createNotSupportedException();
    }

    @Override
    public void directIO( final int command, final int[] data, final Object obj ) throws JposException {
        throw createNotSupportedException();
    }

    private JposException createNotSupportedException() {
        return new JposException( JposConst.JPOS_E_ILLEGAL, "not supported by service" );
    }

    /**
     * Advertises no direct IO commands, returning a new empty list on each call.
     */
    @Override
    public List<DirectIOCommandDescriptor> directIO999() {
        return new ArrayList<DirectIOCommandDescriptor>();
    }

    /**
     * Sends the open command, which fails with JPOS_E_OFFLINE while the device is not enabled. A
     * negative timeout returns right after sending; zero or more waits for the input processor to
     * report an open state. The wait ends once isDrawerOpen is true, which reflects the last
     * status byte parsed, so a drawer already reported open returns at once.
     */
    @Override
    public void openDrawer( final int waitForOpenTimeout ) throws JposException {

        this.statusTracker.sendCommand( DeviceAdapterRS232.CMD_REQUEST_OPEN );

        if( waitForOpenTimeout >= 0 ) {
            this.statusTracker.inputProcessor.waitForStatusOpen( waitForOpenTimeout );
        }
    }
    
    /**
     * Owns the port's DCAL device and runs as the polling thread; InputProcessor feeds parsed
     * states back through IDrawerStatusDelegator. syncDcal serializes every claim, enable,
     * disable, release, close and write, while syncWait only wakes the paused loop.
     */
    private static final class StatusTracker extends Thread implements IDrawerStatusDelegator {

        /**
         * Service back references notified of state changes; synchronizing on the list itself also
         * serializes the start and stop of tracking.
         */
        private final List<WNCashDrawer.BackReference> statusListener     = new ArrayList<WNCashDrawer.BackReference>();
        private volatile boolean                       shouldFinish       = false;
        /**
         * Starts true, so the loop idles until the first listener has received the id reply.
         */
        private volatile boolean                       isPaused           = true;
        /**
         * True until enableDcal succeeds and set again by disableDcalSilently; sendCommand refuses
         * to write while it is set.
         */
        private volatile boolean                       isOffline          = true;
        /**
         * Number of open adapters on this port, changed only under the instances map lock.
         */
        private volatile int                           referenceCounter   = 0;
        
        private final Object                           syncDcal           = new Object();
        private final Object                           syncWait           = new Object();
        private final AdapterConfiguration             configuration;
        private final InputProcessor                   inputProcessor;
        private final IRetailDevice                    dcal;
        private final WNLogger                         logger;

        /**
         * Creates the input processor first so it can be registered as the DCAL listener. If
         * registration fails, the device is closed and the listener removed before the error is
         * rethrown as JPOS_E_FAILURE; both threads start only after registration succeeds.
         */
        public StatusTracker( final AdapterConfiguration configuration, final WNLogger logger ) throws JposException {
            this.inputProcessor = new InputProcessor( this, configuration, logger );
            this.configuration  = configuration;
            this.logger         = logger;

            try {
                this.dcal = TraceRetailDevice.instanciateRetailDevice( 
                        "CashDrawer." + configuration.logicalDeviceName, "DS-WNCashDrawer" );
            }
            catch( JposException je ) {
                throw new JposException( JposConst.JPOS_E_FAILURE, "instantiating dcal failed: " + je.getMessage(), je );
            }

            try {
                this.dcal.addEventListener( this.inputProcessor );
            }
            catch( JposException je ) {
                closeDcalSilently();
                this.dcal.removeEventListener( this.inputProcessor );
                throw new JposException( JposConst.JPOS_E_FAILURE, "instantiating dcal failed: " + je.getMessage(), je );
            }

            this.inputProcessor.start();
            this.start();
        }

        /**
         * Called on the input processor's thread for each queued state; holding the listener lock
         * makes add and remove wait until all listeners have been told.
         */
        @Override
        public void onDrawerStateUpdated( final boolean isOpen ) {
            synchronized( this.statusListener ) {
                for( WNCashDrawer.BackReference l : this.statusListener ) {
                    if( isOpen ) {
                        l.onDrawerOpened();
                    }
                    else {
                        l.onDrawerClosed();
                    }
                }
            }
        }

        /**
         * Duplicates are ignored. Tracking starts whenever the list holds exactly one listener
         * after the call, and a failure to start propagates with the listener still registered.
         */
        public void addStatusListener( final WNCashDrawer.BackReference listener ) throws JposException {
            synchronized( this.statusListener ) {
                if( !this.statusListener.contains( listener ) ) {
                    this.statusListener.add( listener );
                }
                if( this.statusListener.size() == 1 ) {
                    enableStatusTracking();
                }
            }
        }

        /**
         * Runs the start handshake in order: clear both reply flags so earlier replies do not
         * count, claim and enable, send the id request and wait for the id, then unpause and wake
         * the polling thread so its status requests produce the first status reply awaited last.
         * Any failure pauses again, disables and releases, and rethrows with the original error
         * codes.
         */
        private void enableStatusTracking() throws JposException {
            try {
                this.inputProcessor.isDrawerIdReceived     = false;
                this.inputProcessor.isDrawerStatusReceived = false;
                claimDcal();
                enableDcal();
                if( !this.dcal.write( DeviceAdapterRS232.CMD_REQUEST_ID, 0, DeviceAdapterRS232.CMD_REQUEST_ID.length, this.configuration.dcalWriteTimeout ) ) {
                    throw new JposException( JposConst.JPOS_E_FAILURE, "IOError while sending id request" );
                }
                this.inputProcessor.waitForIdReception( this.configuration.dcalReadTimeout );
                this.isPaused = false;
                synchronized( this.syncWait ) {
                    this.syncWait.notifyAll();
                }
                this.inputProcessor.waitForStatusReception( this.configuration.dcalReadTimeout );
            }
            catch( JposException je ) {
                this.logger.error( "enable dcal failed ", je );
                this.isPaused = true;
                disableDcalSilently();
                releaseDcalSilently();
                throw new JposException( je.getErrorCode(), je.getErrorCodeExtended(), "enable dcal failed: " + je.getMessage(), je ); 
            }
        }

        /**
         * Tracking stops whenever the list is empty after the call, including when an unknown
         * listener is removed from an empty list.
         */
        public void removeStatusListener( final WNCashDrawer.BackReference listener ) {
            synchronized( this.statusListener ) {
                if( this.statusListener.contains( listener ) ) {
                    this.statusListener.remove( listener );
                }
                if( this.statusListener.size() == 0 ) {
                    disableStatusTracking();
                }
            }
        }

        private void disableStatusTracking() {
            this.isPaused = true;
            disableDcalSilently();
            releaseDcalSilently();
        }

        /**
         * Stops the polling thread by setting shouldFinish and waking a paused wait, then joins
         * for at most pollingThreadJoinTime; an interrupt is restored and teardown continues. The
         * device is then disabled, released and closed, the listener removed and the input
         * processor stopped.
         */
        public void disposeReference() {
            this.shouldFinish = true;

            synchronized( this.syncWait ) {
                this.syncWait.notifyAll();
            }
            try {
                this.join( this.configuration.pollingThreadJoinTime );
            }
            catch( InterruptedException ie ) {
                Thread.currentThread().interrupt();
            }

            disableDcalSilently();
            releaseDcalSilently();
            closeDcalSilently();
            this.dcal.removeEventListener( this.inputProcessor );
            this.inputProcessor.disposeReference();
        }
        
        /**
         * Claims only when not already claimed, so the polling thread's re-enable can call it
         * repeatedly; a failure releases and is rethrown as JPOS_E_FAILURE.
         */
        private void claimDcal() throws JposException {
            try {
                synchronized( this.syncDcal ) {
                    if( !this.dcal.isClaimed() ) {
                        this.dcal.claim( this.configuration.dcalClaimTimeout );
                    }
                }
            }
            catch( JposException je ) {
                releaseDcalSilently();
                throw new JposException( JposConst.JPOS_E_FAILURE, "claim dcal failed: " + je.getMessage(), je );
            }
        }

        /**
         * isOffline is cleared only once enable succeeds or the device was already enabled; on
         * failure the device is disabled and the error rethrown as JPOS_E_FAILURE.
         */
        private void enableDcal() throws JposException {
            try {
                synchronized( this.syncDcal ) {
                    if( !this.dcal.isEnabled() ) {
                        this.dcal.enable();
                    }
                    this.isOffline = false;
                }
            }
            catch( JposException je ) {
                disableDcalSilently();
                throw new JposException( JposConst.JPOS_E_FAILURE, "enable dcal failed: " + je.getMessage(), je );
            }
        }

        /**
         * Marks the device offline before disabling, so a sendCommand waiting on the lock fails
         * with JPOS_E_OFFLINE; errors are only logged, letting teardown sequences continue.
         */
        private void disableDcalSilently() {
            try {
                synchronized( this.syncDcal ) {
                    this.isOffline = true;
                    if( this.dcal.isEnabled() ) {
                        this.dcal.disable();
                    }
                }
            }
            catch( JposException je ) {
                this.logger.error( "disable dcal failed: " + je.getMessage(), je );
            }
        }

        private void releaseDcalSilently() {
            try {
                synchronized( this.syncDcal ) {
                    if( this.dcal.isClaimed() ) {
                        this.dcal.release();
                    }
                }
            }
            catch( JposException je ) {
                this.logger.error( "release dcal failed: " + je.getMessage(), je );
            }
        }

        private void closeDcalSilently() {
            try {
                synchronized( this.syncDcal ) {
                    if( this.dcal.isOpened() ) {
                        this.dcal.close();
                    }
                }
            }
            catch( JposException je ) {
                this.logger.error( "close dcal failed: " + je.getMessage(), je );
            }
        }

        /**
         * Polling loop with three states: paused, waiting on syncWait up to pollingThreadPauseTime
         * or until woken; recovering, reclaiming and re-enabling after a failed request; and
         * polling, sending a status request. The last two sleep pollingThreadPollTime after each
         * attempt, 250 ms by default, so a failing port is retried about four times a second.
         */
        @Override
        public void run() {
            // Set after a failed status request and kept across pauses, so the loop reclaims the
            // device before polling again.
            boolean needsDcalEnable = false;

            while( !this.shouldFinish ) {
                if( this.isPaused ) {
                    try {
                        synchronized( this.syncWait ) {
                            this.syncWait.wait( this.configuration.pollingThreadPauseTime );
                        }
                    }
                    catch( InterruptedException ie ) {
                        Thread.currentThread().interrupt();
                    }
                }
                else if( needsDcalEnable ) {
                    try {
                        // The pause is checked under the lock that a disable takes after pausing,
                        // so a disable since the check above is not undone.
                        synchronized( this.syncDcal ) {
                            if( !this.isPaused ) {
                                claimDcal();
                                enableDcal();
                            }
                        }
                        // Also cleared when a pause intervened, leaving the claim and enable to
                        // the next tracking start.
                        needsDcalEnable = false;
                    }
                    catch( JposException je ) {
                        // needsDcalEnable stays set here, so the next pass retries the re-enable.
                        this.logger.error( "re-enable dcal failed: " + je.getMessage(), je );
                        disableDcalSilently();
                        releaseDcalSilently();
                    }
                    finally {
                        try {
                            Thread.sleep( this.configuration.pollingThreadPollTime );
                        }
                        catch( InterruptedException ie ) {
                            Thread.currentThread().interrupt();
                        }
                    }
                }
                else {
                    try {
                        // An offline device is handled like a failed write, switching the loop to
                        // recovery.
                        if( this.isOffline ) {
                            throw new JposException( JposConst.JPOS_E_OFFLINE, "dcal-device is offline" );
                        }
                        sendCommand( DeviceAdapterRS232.CMD_REQUEST_STATUS );
                    }
                    catch( JposException je ) {
                        needsDcalEnable = true;
                        this.logger.error( "request drawer status failed: " + je.getMessage(), je );
                        disableDcalSilently();
                        releaseDcalSilently();
                    }
                    finally {
                        try {
                            Thread.sleep( this.configuration.pollingThreadPollTime );
                        }
                        catch( InterruptedException ie ) {
                            Thread.currentThread().interrupt();
                        }
                    }
                }
            }
        }

        /**
         * Writes under syncDcal so a command cannot interleave with enable, disable or close; an
         * offline device gives JPOS_E_OFFLINE and a false write result gives JPOS_E_FAILURE.
         */
        private void sendCommand( final byte[] cmd ) throws JposException {
            synchronized( this.syncDcal ) {
                if( this.isOffline ) {
                    throw new JposException( JposConst.JPOS_E_OFFLINE, "dcal-device is offline" );
                }
                if( !this.dcal.write( cmd, 0, cmd.length, this.configuration.dcalWriteTimeout ) ) {
                    throw new JposException( JposConst.JPOS_E_FAILURE, "IO-Error while sending request" );
                }
            }
        }
    }

    /**
     * Receives DCAL input on the device's event thread and dispatches drawer states on its own
     * thread. inputAvailable sets the reply flags and appends states to drawerStates under
     * syncState, then notifies; the run loop takes states in arrival order, and the wait methods
     * wake on the same notify.
     */
    private static final class InputProcessor extends Thread implements DCALEventListener {

        private volatile boolean isDrawerStatusReceived = false;
        private volatile boolean isDrawerIdReceived     = false;
        /**
         * Value of the most recent status byte, after any inversion.
         */
        private volatile boolean isDrawerOpen           = false;
        private volatile boolean shouldFinish           = false;
        
        /**
         * States parsed but not yet delivered, oldest first; every status byte adds one, so
         * repeated identical states are all delivered.
         */
        private final List<Boolean>           drawerStates          = new ArrayList<Boolean>();
        private final Object                  syncState             = new Object();
        private final IDrawerStatusDelegator  statusDelegator;
        private final AdapterConfiguration    configuration;
        private final WNLogger                logger;

        /**
         * Collects non-status bytes until an id match; replaced when the id is found inside extra
         * text or the buffer grows too long.
         */
        private StringBuilder sb = new StringBuilder();

        public InputProcessor( final IDrawerStatusDelegator statusDelegator, final AdapterConfiguration configuration, final WNLogger logger ) throws JposException {
            this.statusDelegator = statusDelegator;
            this.configuration   = configuration;
            this.logger          = logger;
        }
        
        /**
         * Waits up to one second for a state, so shouldFinish is checked at least that often;
         * states are fired outside syncState, so inputAvailable is not held up by listeners.
         */
        @Override
        public void run() {
            boolean stateToFire;
            while( !this.shouldFinish ) {
                stateToFire = false; 
                synchronized( this.syncState ) {
                    if( this.drawerStates.isEmpty() ) {
                        try {
                            this.syncState.wait( 1000 );
                        }
                        catch( InterruptedException ie ) {
                            Thread.currentThread().interrupt();
                        }
                    }
                    if( this.drawerStates.isEmpty() ) {
                        continue;
                    }
                    stateToFire = this.drawerStates.remove( 0 );
                }
                // do not fire a drawer status in case shouldFinish
                // may have become valid while waking up
                if( !this.shouldFinish ) {
                    this.statusDelegator.onDrawerStateUpdated( stateToFire );
                }
            }
        }

        /**
         * Waits on syncState until isDrawerOpen is true or the calculator reports the timeout,
         * then throws JPOS_E_TIMEOUT if the drawer is still not open; an interrupt is restored and
         * the loop keeps waiting.
         */
        public void waitForStatusOpen( final long timeout ) throws JposException {
            TimeoutCalculator timeoutCalculator = new TimeoutCalculator( timeout );
            synchronized( this.syncState ) {
                while( !this.isDrawerOpen && !timeoutCalculator.isTimeout() ) {
                    try {
                        this.syncState.wait( timeoutCalculator.getNextTimeout() );
                    }
                    catch( InterruptedException ie ) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
            if( !this.isDrawerOpen ) {
                throw new JposException( JposConst.JPOS_E_TIMEOUT, "wait for cash drawer status turn open timed out" );
            }
        }

        /**
         * Same waiting scheme, for the first status reply after tracking starts.
         */
        public void waitForStatusReception( final long timeout ) throws JposException {
            TimeoutCalculator timeoutCalculator = new TimeoutCalculator( timeout );
            synchronized( this.syncState ) {
                while( !this.isDrawerStatusReceived && !timeoutCalculator.isTimeout() ) {
                    try {
                        this.syncState.wait( timeoutCalculator.getNextTimeout() );
                    }
                    catch( InterruptedException ie ) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
            if( !this.isDrawerStatusReceived ) {
                throw new JposException( JposConst.JPOS_E_TIMEOUT, "missing response to cash drawer status request" );
            }
        }

        /**
         * Same waiting scheme, for the id reply.
         */
        public void waitForIdReception( final long timeout ) throws JposException {
            TimeoutCalculator timeoutCalculator = new TimeoutCalculator( timeout );
            synchronized( this.syncState ) {
                while( !this.isDrawerIdReceived && !timeoutCalculator.isTimeout() ) {
                    try {
                        this.syncState.wait( timeoutCalculator.getNextTimeout() );
                    }
                    catch( InterruptedException ie ) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
            if( !this.isDrawerIdReceived ) {
                throw new JposException( JposConst.JPOS_E_TIMEOUT, "missing response to cash drawer id request" );
            }
        }

        /**
         * Example with inversion off: bytes 0x31 then 0x30 queue closed then open and leave
         * isDrawerOpen true; with statusSignalInvertion set, the same bytes queue open then
         * closed.
         */
        @Override
        public void inputAvailable( final byte[] data, final int len ) {
            this.logger.info( "INPUT: '" + new String( data, 0, len ) + "'" );
            synchronized( this.syncState ) {
                boolean dataReceived = false;
                for( int i=0; i<len; i++ ) {
                    // '0' and '1' are drawer status responses, anything else is collected as id response
                    if( (data[i] == 0x30) || (data[i] == 0x31) ) {
                        this.isDrawerOpen = this.configuration.statusSignalInvertion ? (data[i] == 0x31) : (data[i] == 0x30);
                        this.drawerStates.add( this.isDrawerOpen );
                        this.isDrawerStatusReceived = true;
                    }
                    else {
                        this.sb.append( (char)(0xFF &  data[i]) );
                        dataReceived = true;
                    }
                }
                
                // An exact "Cash Drawer" marks the id as received and keeps the buffer; text
                // containing it, such as "xCash Drawer", also marks it and clears the buffer. Any
                // other text longer than 11 characters keeps only its last 11, so "abcCash Draw"
                // becomes "bcCash Draw", and a later "er" then completes a match split across
                // reads.
                if( dataReceived ) {
                    // we got additional input, could this be the cash drawer id?
                    String id = this.sb.toString();
                    
                    if( id.equals( DeviceAdapterRS232.CASH_DRAWER_ID  ) ) {
                        // input is valid cash drawer ID, so got it!
                        this.isDrawerIdReceived = true;
                    }
                    else if( id.contains( DeviceAdapterRS232.CASH_DRAWER_ID ) ) {
                        this.isDrawerIdReceived = true;
                        
                        // okay, some additional data received. Ignore it, 
                        // but produce some info log directly.
                        this.sb = new StringBuilder();
                        this.logger.info( "Received cash drawer id but ignored additional data: '" + id + "'" );
                    }
                    else if( id.length() > DeviceAdapterRS232.CASH_DRAWER_ID.length() ) {
                        // this is an unexpected string in length and content
                        this.logger.warn( "Received unexpected input that is going to be ignored: '" + id + "'" );
                        this.sb = new StringBuilder( id.substring( id.length() - DeviceAdapterRS232.CASH_DRAWER_ID.length() ) );
                    }
                }
                
                // Wakes both the dispatch loop and any waiting method, even when only id bytes
                // arrived.
                this.syncState.notifyAll();
            }
        }
        
        /**
         * Reported errors are only logged here; no flag or state changes.
         */
        @Override
        public void errorOccurred( final int errorCode, final int errorCodeExtended, final String errorText ) {
            this.logger.error( "Dcal-Error has been reported: %d/%d, %s", new Object[] { errorCode, errorCodeExtended, errorText } );
        }
        
        @Override
        public void statusUpdateOccurred( final int status ) {
            this.logger.debug( "Dcal-StatusUpdate has been reported: %d", status );
        }
        
        /**
         * Stops the dispatch loop and waits up to pollingThreadJoinTime for it; states still
         * queued are not fired.
         */
        public void disposeReference() {
            this.shouldFinish = true;
            synchronized( this.syncState ) {
                this.syncState.notifyAll();
            }
            try {
                this.join( this.configuration.pollingThreadJoinTime );
            }
            catch( InterruptedException ie ) {
                Thread.currentThread().interrupt();
            }
        }
    }

    
    /**
     * Reads the device's settings once per open. The pause, poll and join times are milliseconds,
     * since they feed wait, sleep and join.
     */
    private static final class AdapterConfiguration {
        private final String  logicalDeviceName;
        private final String  portName;
        /**
         * When true, status byte 0x31 means open instead of 0x30.
         */
        private final boolean statusSignalInvertion;
        private final int     dcalClaimTimeout;
        private final int     dcalWriteTimeout;
        private final long    dcalReadTimeout;
        private final long    pollingThreadPauseTime;
        private final long    pollingThreadPollTime;
        private final long    pollingThreadJoinTime;

        /**
         * port is mandatory and becomes the key under which adapters share a tracker; dcalClass
         * must contain asyncRead, or construction fails with JPOS_E_NOSERVICE.
         */
        private AdapterConfiguration( final String logicalDeviceName, final OSServiceConfiguration deviceConfiguration ) throws JposException {
            this.logicalDeviceName = logicalDeviceName;
            this.portName   = deviceConfiguration.getMandatoryStringValue( "port" );        
            this.statusSignalInvertion = deviceConfiguration.getOptionalValue( "statusSignalInvertion", false );
            this.dcalClaimTimeout = deviceConfiguration.getOptionalValue( "dcalClaimTimeout", 5000 );
            this.dcalWriteTimeout = deviceConfiguration.getOptionalValue( "dcalWriteTimeout", 2000 );
            this.dcalReadTimeout = deviceConfiguration.getOptionalValue( "dcalReadTimeout", 2000 );
            this.pollingThreadPauseTime = deviceConfiguration.getOptionalValue( "pollingThreadPauseTime", 1000 );
            this.pollingThreadPollTime = deviceConfiguration.getOptionalValue( "pollingThreadPollTime",    250 );
            this.pollingThreadJoinTime = deviceConfiguration.getOptionalValue( "pollingThreadJoinTime",   5000 );

            // at least configuration entry "dcalClass" must contain "asyncRead"
            String dcalClass = deviceConfiguration.getMandatoryStringValue( "dcalClass" );
            if( !dcalClass.contains( "asyncRead" ) ) {
                throw new JposException( JposConst.JPOS_E_NOSERVICE, "invalid configuration entry 'dcalCLass': option 'asyncRead' missing" );
            }
        }
    }

    
    /**
     * Lets InputProcessor report states without depending on StatusTracker.
     */
    private interface IDrawerStatusDelegator {
        void onDrawerStateUpdated( boolean isOpen );
    }
}
