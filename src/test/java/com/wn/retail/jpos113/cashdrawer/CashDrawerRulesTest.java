/*
 * Drives the cash drawer service through odd configuration entries and two test doubles, using the
 * helpers inherited from ServiceTestSupport to connect and open it by logical name. The tests
 * cover an inverted status signal, waits aborted by disable, timeouts, bad entries, sharing of one
 * status tracker thread, directIO events and the open caps builder's checks. SilentDevice has the
 * public constructor taking an OSServiceConfiguration that TraceRetailDevice looks up by
 * reflection; DirectIOAdapter sends directIO back to the service as an event.
 */
package com.wn.retail.jpos113.cashdrawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wn.retail.jpos.DirectIOCommandDescriptor;
import com.wn.retail.jpos113.OSServiceConfiguration;
import com.wn.retail.jpos113.dcal.DCALEventListener;
import com.wn.retail.jpos113.dcal.IRetailDevice;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import jpos.CashDrawerConst;
import jpos.JposConst;
import jpos.JposException;
import jpos.services.CashDrawerService113;

import org.junit.Test;

/**
 * The rules, branches and error paths of the service and its RS232 adapter.
 */
public class CashDrawerRulesTest extends ServiceTestSupport
{
    /**
     * JUnit creates one instance per test method, so each test starts with an empty recorder; a
     * test needing a second listener creates another Events.
     */
    private final Events events = new Events();

    @Test
    public void statusSignalInvertionReadsTheClosedDrawerAsOpen() throws Exception
    {
        final CashDrawerService113 drawer = openEnabled("Inverted", events);
        // The state arrives asynchronously after enable, so the first status event is awaited; the
        // list must then hold exactly one open event although the drawer is closed.
        await("inverted drawer state", () -> !events.statuses.isEmpty());
        assertTrue(drawer.getDrawerOpened());
        assertEquals("[" + CashDrawerConst.CASH_SUE_DRAWEROPEN + "]", events.statuses.toString());
    }

    @Test
    public void disableAbortsWaitForDrawerClose() throws Exception
    {
        final CashDrawerService113 drawer = openEnabled("Inverted", events);
        await("inverted drawer state", drawer::getDrawerOpened);
        // waitForDrawerClose blocks, so it runs on a pool thread; Runnable cannot throw the
        // checked JposException, so it is wrapped in an IllegalStateException.
        final CompletableFuture<Void> wait = CompletableFuture.runAsync(() -> {
            try
            {
                drawer.waitForDrawerClose(JposConst.JPOS_FOREVER, 0, 0, 0);
            }
            catch( final JposException e )
            {
                throw new IllegalStateException(e);
            }
        });
        // Gives the waiter time to block; the assertion proves it is still waiting, so its later
        // end is caused by the disable.
        Thread.sleep(100);
        assertFalse(wait.isDone());
        drawer.setDeviceEnabled(false);
        try
        {
            // get unwraps CompletableFuture's CompletionException, so the ExecutionException's
            // cause is the IllegalStateException and its cause the JposException; a
            // TimeoutException after 3 s fails the test, and so does a normal return, since fail's
            // AssertionError is not caught here.
            wait.get(3, TimeUnit.SECONDS);
            fail("waitForDrawerClose returned");
        }
        catch( final ExecutionException e )
        {
            assertEquals(JposConst.JPOS_E_DISABLED, ((JposException)e.getCause().getCause()).getErrorCode());
        }
    }

    @Test
    public void openDrawerTimesOutWithoutOpenStatus() throws Exception
    {
        final CashDrawerService113 drawer = openEnabled("Jammed", events);
        // openDrawer must give up with JPOS_E_TIMEOUT when no open status follows the open
        // command.
        assertFails(JposConst.JPOS_E_TIMEOUT, drawer::openDrawer);
    }

    @Test
    public void enableFailsWhenTheDeviceDoesNotAnswer() throws Exception
    {
        final CashDrawerService113 drawer = connect("Silent");
        drawer.open("Silent", events);
        // Enabling must fail with a timeout and leave DeviceEnabled false.
        assertFails(JposConst.JPOS_E_TIMEOUT, () -> drawer.setDeviceEnabled(true));
        assertFalse(drawer.getDeviceEnabled());
    }

    @Test
    public void badEntriesFailOpen() throws Exception
    {
        // Each name must pass connect but fail in open with JPOS_E_NOSERVICE, so these entries are
        // checked during open.
        for( final String name : new String[] { "NoAsyncRead", "NoPort", "BadNumber" } )
        {
            final CashDrawerService113 drawer = connect(name);
            assertFails(JposConst.JPOS_E_NOSERVICE, () -> drawer.open(name, events));
        }
    }

    @Test
    public void adaptersOnOnePortShareOneTrackerUntilTheLastCloses() throws Exception
    {
        // Snapshot of all live threads, so that threads started by the two opens can be told
        // apart.
        final Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        final CashDrawerService113 first = openEnabled("Drawer", events);
        final CashDrawerService113 second = openEnabled("Drawer", new Events());
        final Set<Thread> trackers = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        trackers.removeAll(before);
        // Keeps only new threads of the nested class StatusTracker of DeviceAdapterRS232; both
        // services use the entry Drawer, so exactly one such thread means they share it.
        trackers.removeIf(t -> !t.getClass().getName().endsWith("DeviceAdapterRS232$StatusTracker"));
        assertEquals(1, trackers.size());
        // Closing the first service must leave the tracker running: the second still opens the
        // drawer and sees the open state.
        first.close();
        second.openDrawer();
        await("drawer open", second::getDrawerOpened);
        final Thread tracker = trackers.iterator().next();
        assertTrue(tracker.isAlive());
        second.close();
        // The last close must end the tracker within three seconds.
        tracker.join(3000);
        assertFalse(tracker.isAlive());
    }

    @Test
    public void directIOEventsOfTheAdapterReachTheApplication() throws Exception
    {
        final CashDrawerService113 drawer = openEnabled("DirectIO", events);
        // DirectIOAdapter forwards command 7, data[0] 42 and the object "text" to the service,
        // which must deliver them as one DirectIOEvent with those three values.
        drawer.directIO(7, new int[] { 42 }, "text");
        await("DirectIOEvent", () -> !events.directIOEvents.isEmpty());
        assertEquals(7, events.directIOEvents.get(0).getEventNumber());
        assertEquals(42, events.directIOEvents.get(0).getData());
        assertEquals("text", events.directIOEvents.get(0).getObject());
    }

    @Test
    public void openCapsBuilderRejectsIncompleteOrContradictoryCaps()
    {
        // One builder is shared by all attempts, so a value set during an attempt stays for the
        // following ones.
        final WNCashDrawerOpenCaps.Builder builder = new WNCashDrawerOpenCaps.Builder();
        // Each entry must throw IllegalArgumentException: power reporting 99, a null device name,
        // an empty claim id, a build before any claim id, and a build asking for multi-drawer
        // detection while CapStatus is not set.
        for( final Runnable invalid : new Runnable[] {
                () -> builder.setCapPowerReporting(99),
                () -> builder.setPhysicalDeviceName(null),
                () -> builder.setClaimId(""),
                builder::build,
                () -> builder.setClaimId("port").setCapStatusMultiDrawerDetect(true).build() } )
        {
            try
            {
                invalid.run();
                fail("IllegalArgumentException expected");
            }
            catch( final IllegalArgumentException e )
            {
                // expected
            }
        }
        // The last attempt left the claim id "port" in the builder; with CapStatus set to true the
        // same settings build.
        assertEquals("port", builder.setCapStatus(true).build().getClaimId());
    }

    /**
     * A device on the line that never answers.
     */
    public static final class SilentDevice implements IRetailDevice
    {
        private boolean claimed = false;
        private boolean enabled = false;

        /**
         * The configuration is ignored; only the signature matters to the reflective constructor
         * lookup.
         */
        public SilentDevice( OSServiceConfiguration configuration )
        {
        }

        @Override public boolean isOpened() { return true; }
        @Override public boolean isClaimed() { return claimed; }
        @Override public boolean isEnabled() { return enabled; }
        @Override public void claim( int timeout ) { claimed = true; }
        @Override public void release() { claimed = false; }
        @Override public void enable() { enabled = true; }
        @Override public void disable() { enabled = false; }
        @Override public void close() { }
        /**
         * Writes report success and listeners are never kept, so a service using this device gets
         * no input or status.
         */
        @Override public boolean write( byte[] data, int offset, int length, int timeout ) { return true; }
        @Override public void addEventListener( DCALEventListener listener ) { }
        @Override public void removeEventListener( DCALEventListener listener ) { }
    }

    /**
     * A device adapter whose directIO reports a device specific event back to the service.
     */
    public static final class DirectIOAdapter implements IWNCashDrawerDeviceAdapter
    {
        /**
         * Set through setWNCashDrawerBackReference; directIO dereferences it, so that call must
         * come first.
         */
        private WNCashDrawer.BackReference service;

        @Override public void setWNCashDrawerBackReference( WNCashDrawer.BackReference service ) { this.service = service; }
        @Override public WNCashDrawerOpenCaps open( String logicalName, OSServiceConfiguration configuration )
        {
            // Only a claim id is set, which is enough for build to succeed.
            return new WNCashDrawerOpenCaps.Builder().setClaimId("test-DirectIO").build();
        }
        @Override public void close() { }
        @Override public void enableDevice( boolean powerNotifyEnabled ) { }
        @Override public void disableDevice() { }
        @Override public String checkHealthInternal() { return ""; }
        @Override public String checkHealthExternal() { return ""; }
        @Override public String checkHealthInteractive() { return ""; }
        /**
         * Reads data[0] and casts obj to String, so it needs a non-empty array and a String or
         * null object.
         */
        @Override public void directIO( int command, int[] data, Object obj ) { service.onDeviceSpecificEventOccurred(command, data[0], (String)obj); }
        @Override public List<DirectIOCommandDescriptor> directIO999() { return null; }
        @Override public void openDrawer( int waitForOpenTimeout ) { }
    }
}
