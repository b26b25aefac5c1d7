/*
 * Exercises each use of the cash drawer service as connect creates it, mostly against the logical
 * device Drawer: open and close, properties, claims, enable, status events, beeping, freezing,
 * directIO, unsupported features, debug logging and thread shutdown. Each test has its own Events
 * recorder and uses the helpers inherited from ServiceTestSupport. Tests that hook
 * java.util.logging loggers remove their handler in finally, because those loggers are global to
 * the JVM and would keep recording in later tests. recorder turns log records into strings that
 * the tests compare exactly.
 */
package com.wn.retail.jpos113.cashdrawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import jpos.CashDrawerConst;
import jpos.JposConst;
import jpos.services.CashDrawerService113;

import org.junit.Test;

/**
 * One test for each use of the service, each through the service as JposServiceLoader creates it.
 */
public class CashDrawerServiceTest extends ServiceTestSupport
{
    private final Events events = new Events();

    @Test
    public void loadCreatesTheServiceFromItsEntry() throws Exception
    {
        assertTrue(connect("Drawer") instanceof WNCashDrawer);
        // An entry whose adapter cannot be created already fails in connect, with
        // JPOS_E_NOSERVICE.
        assertFails(JposConst.JPOS_E_NOSERVICE, () -> connect("UnknownAdapter"));
    }

    @Test
    public void openReadsTheEntryAndCloseEndsIt() throws Exception
    {
        final CashDrawerService113 drawer = connect("Drawer");
        drawer.open("Drawer", events);
        assertEquals(JposConst.JPOS_S_IDLE, drawer.getState());
        assertEquals("MultiInterfaceHub-CashDrawer", drawer.getPhysicalDeviceName());
        assertTrue(drawer.getCapStatus());
        assertFalse(drawer.getCapStatusMultiDrawerDetect());
        // JavaPOS encodes versions as major*1000000 + minor*1000 + build, so 1013000 means 1.13.0.
        assertEquals(1013000, drawer.getDeviceServiceVersion());
        drawer.close();
        assertEquals(JposConst.JPOS_S_CLOSED, drawer.getState());
        // After close, even property reads fail with JPOS_E_CLOSED.
        assertFails(JposConst.JPOS_E_CLOSED, drawer::getCapStatus);
    }

    @Test
    public void claimOfOneInstanceLocksOutAnother() throws Exception
    {
        final CashDrawerService113 owner = connect("Drawer");
        owner.open("Drawer", events);
        owner.claim(1000);
        assertTrue(owner.getClaimed());
        // The second instance can still open and enable while the first holds the claim; only the
        // device operations below are refused.
        final CashDrawerService113 other = openEnabled("Drawer", new Events());
        assertFails(JposConst.JPOS_E_CLAIMED, other::openDrawer);
        assertFails(JposConst.JPOS_E_CLAIMED, () -> other.waitForDrawerClose(0, 0, 0, 0));
        assertFails(JposConst.JPOS_E_CLAIMED, () -> other.checkHealth(JposConst.JPOS_CH_INTERNAL));
        owner.release();
        assertFalse(owner.getClaimed());
        // After release the second instance may open the drawer without claiming it.
        other.openDrawer();
    }

    @Test
    public void enableDeliversTheInitialDrawerState() throws Exception
    {
        final CashDrawerService113 drawer = openEnabled("Drawer", events);
        assertTrue(drawer.getDeviceEnabled());
        // The initial state comes as a status event after enable, so it is awaited rather than
        // asserted at once.
        await("initial drawer state", () -> events.statuses.contains(CashDrawerConst.CASH_SUE_DRAWERCLOSED));
        assertFalse(drawer.getDrawerOpened());
    }

    @Test
    public void drawerOpenedFollowsTheDevice() throws Exception
    {
        final CashDrawerService113 drawer = openEnabled("Drawer", events);
        drawer.openDrawer();
        await("drawer open", drawer::getDrawerOpened);
        // Nothing is called between these waits, so the drawer must report closed again by itself;
        // the events must then be initial closed, open, closed in that order.
        await("drawer pushed shut", () -> !drawer.getDrawerOpened());
        await("drawer events", () -> events.statuses.equals(Arrays.asList(CashDrawerConst.CASH_SUE_DRAWERCLOSED,
                CashDrawerConst.CASH_SUE_DRAWEROPEN, CashDrawerConst.CASH_SUE_DRAWERCLOSED)));
    }

    @Test
    public void openDrawerWaitsForTheOpenStatus() throws Exception
    {
        final CashDrawerService113 drawer = openEnabled("Drawer", events);
        drawer.openDrawer();
        await("open event", () -> events.statuses.contains(CashDrawerConst.CASH_SUE_DRAWEROPEN));
        drawer.setDeviceEnabled(false);
        // Once disabled, both device operations fail with JPOS_E_DISABLED.
        assertFails(JposConst.JPOS_E_DISABLED, drawer::openDrawer);
        assertFails(JposConst.JPOS_E_DISABLED, () -> drawer.waitForDrawerClose(0, 0, 0, 0));
    }

    @Test
    public void waitForDrawerCloseBeepsUntilTheDrawerCloses() throws Exception
    {
        final List<String> beeps = new CopyOnWriteArrayList<String>();
        final Handler beeper = recorder(beeps);
        // Beeps are observed as log records of this logger, which the handler turns into strings.
        Logger.getLogger("com.wn.retail.io.jna.IBeeper").addHandler(beeper);
        try
        {
            final CashDrawerService113 drawer = openEnabled("Drawer", events);
            drawer.openDrawer();
            await("drawer open", drawer::getDrawerOpened);
            // Beep timeout 50 ms, 440 Hz, 20 ms duration and 20 ms delay; it must return with the
            // drawer closed, and the first beep must show 440 Hz and 20 ms.
            drawer.waitForDrawerClose(50, 440, 20, 20);
            assertFalse(drawer.getDrawerOpened());
            assertFalse(beeps.isEmpty());
            assertEquals("com.wn.retail.io.jna.IBeeper BEEP 440 Hz, 20 ms", beeps.get(0));
        }
        finally
        {
            Logger.getLogger("com.wn.retail.io.jna.IBeeper").removeHandler(beeper);
        }
    }

    @Test
    public void eventsReachTheApplicationAfterFreezeEndsWithTheNewestDrawerState() throws Exception
    {
        final CashDrawerService113 drawer = connect("Drawer");
        drawer.open("Drawer", events);
        // Freezing before enable holds every event from the start.
        drawer.setFreezeEvents(true);
        drawer.setDeviceEnabled(true);
        drawer.openDrawer();
        await("drawer open", drawer::getDrawerOpened);
        drawer.waitForDrawerClose(JposConst.JPOS_FOREVER, 0, 0, 0);
        // Gives any delivery time to happen, so the empty list proves the events were held.
        Thread.sleep(100);
        assertTrue(events.statuses.isEmpty());
        drawer.setFreezeEvents(false);
        await("held event", () -> !events.statuses.isEmpty());
        // Waits past the first arrival so that any further held event would show; exactly one
        // closed event is expected, so the earlier closed and open events were not delivered.
        Thread.sleep(100);
        assertEquals("[" + CashDrawerConst.CASH_SUE_DRAWERCLOSED + "]", events.statuses.toString());
    }

    @Test
    public void directIOListsNoCommandsAndRefusesOthers() throws Exception
    {
        final CashDrawerService113 drawer = openEnabled("Drawer", events);
        final List<Object> commands = new ArrayList<Object>();
        // Command 999 fills the passed list with the supported commands; here it must stay empty.
        drawer.directIO(999, new int[1], commands);
        assertTrue(commands.isEmpty());
        assertFails(JposConst.JPOS_E_ILLEGAL, () -> drawer.directIO(1, new int[1], null));
        assertFails(JposConst.JPOS_E_ILLEGAL, () -> drawer.checkHealth(JposConst.JPOS_CH_INTERNAL));
    }

    @Test
    public void powerStatisticsAndFirmwareAreNotSupported() throws Exception
    {
        final CashDrawerService113 drawer = connect("Drawer");
        drawer.open("Drawer", events);
        // Power, statistics and firmware capabilities all report none, and each related method
        // fails with JPOS_E_ILLEGAL.
        assertEquals(JposConst.JPOS_PR_NONE, drawer.getCapPowerReporting());
        assertFails(JposConst.JPOS_E_ILLEGAL, () -> drawer.setPowerNotify(JposConst.JPOS_PN_ENABLED));
        assertEquals(JposConst.JPOS_PS_UNKNOWN, drawer.getPowerState());
        assertFalse(drawer.getCapStatisticsReporting());
        assertFails(JposConst.JPOS_E_ILLEGAL, () -> drawer.retrieveStatistics(new String[1]));
        assertFalse(drawer.getCapUpdateFirmware());
        assertFails(JposConst.JPOS_E_ILLEGAL, () -> drawer.updateFirmware("firmware.bin"));
    }

    @Test
    public void debugLoggingLogsEveryServiceAndAdapterCall() throws Exception
    {
        final List<String> messages = new CopyOnWriteArrayList<String>();
        final Logger logger = Logger.getLogger("CashDrawer.Logged.DS");
        // FINE lets the call and return messages of this logger through.
        logger.setLevel(Level.FINE);
        final Handler handler = recorder(messages);
        logger.addHandler(handler);
        try
        {
            final CashDrawerService113 drawer = openEnabled("Logged", events);
            // The entry Logged yields a service that is not a WNCashDrawer, yet its calls are
            // still logged under WNCashDrawer.
            assertFalse(drawer instanceof WNCashDrawer);
            drawer.openDrawer();
            assertTrue(messages.contains("CashDrawer.Logged.DS.WNCashDrawer call: openDrawer()"));
            // The adapter's openDrawer must be logged with a wait timeout of 1000.
            assertTrue(messages.contains("CashDrawer.Logged.DS.IWNCashDrawerDeviceAdapter call: openDrawer [1000]"));
            assertTrue(messages.contains("CashDrawer.Logged.DS.WNCashDrawer return: openDrawer()"));
        }
        finally
        {
            logger.removeHandler(handler);
            // null makes the logger inherit its parent's level again.
            logger.setLevel(null);
        }
    }

    /**
     * Records each message as "logger message".
     */
    private static Handler recorder( List<String> messages )
    {
        // publish may run on service threads, so callers pass a CopyOnWriteArrayList; flush and
        // close have nothing to do.
        return new Handler()
        {
            @Override
            public void publish( LogRecord record )
            {
                messages.add(record.getLoggerName() + " " + record.getMessage());
            }

            @Override
            public void flush()
            {
            }

            @Override
            public void close()
            {
            }
        };
    }

    @Test
    public void deleteInstanceEndsTheServiceThreads() throws Exception
    {
        final Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        final CashDrawerService113 drawer = openEnabled("Drawer", events);
        // Threads alive after openEnabled but not before count as the service's threads; at least
        // one must exist.
        final Set<Thread> started = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        started.removeAll(before);
        assertFalse(started.isEmpty());
        disconnectAll();
        for( final Thread thread : started )
        {
            // Each must end within three seconds after disconnectAll.
            thread.join(3000);
            assertFalse(thread.getName(), thread.isAlive());
        }
    }
}
