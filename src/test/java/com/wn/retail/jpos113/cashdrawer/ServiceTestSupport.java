/*
 * Test base that obtains cash drawer services by logical name through the JavaPOS service loader,
 * optionally opens and enables them with a recording callback object, and tears every connection
 * down after each test. Each connection made by connect is remembered so that disconnectAll can
 * close any service still open and then disconnect it. The static helpers poll for asynchronous
 * outcomes with a timeout and check that a call fails with a given JavaPOS error code.
 */
package com.wn.retail.jpos113.cashdrawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import jpos.BaseControl;
import jpos.JposConst;
import jpos.JposException;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.loader.JposServiceConnection;
import jpos.loader.JposServiceLoader;
import jpos.services.CashDrawerService113;
import jpos.services.EventCallbacks;

import org.junit.After;

/**
 * Connects services the way a POS application does, through JposServiceLoader and the test
 * jpos.xml, and closes and disconnects them after each test.
 */
abstract class ServiceTestSupport
{
    /**
     * Filled by connect in call order and walked by disconnectAll; it is never cleared here.
     */
    private final List<JposServiceConnection> connections = new ArrayList<JposServiceConnection>();

    /**
     * Lets a lambda that throws checked exceptions be passed to assertFails.
     */
    interface JposCall
    {
        void call() throws Exception;
    }

    /**
     * The connection is recorded before the cast, so a connected service is still disconnected
     * after the test even if the cast fails.
     */
    CashDrawerService113 connect( String logicalName ) throws JposException
    {
        final JposServiceConnection connection = JposServiceLoader.findService(logicalName);
        connection.connect();
        connections.add(connection);
        return (CashDrawerService113)connection.getService();
    }

    /**
     * Order matters: open must precede setDeviceEnabled, and any claim the service requires before
     * enabling is not done here.
     */
    CashDrawerService113 openEnabled( String logicalName, Events events ) throws JposException
    {
        final CashDrawerService113 service = connect(logicalName);
        service.open(logicalName, events);
        service.setDeviceEnabled(true);
        return service;
    }

    /**
     * Services already closed by the test are skipped so that close is not called twice.
     */
    @After
    public void disconnectAll() throws JposException
    {
        for( final JposServiceConnection connection : connections )
        {
            final CashDrawerService113 service = (CashDrawerService113)connection.getService();
            if( service != null && service.getState() != JposConst.JPOS_S_CLOSED )
            {
                service.close();
            }
            connection.disconnect();
        }
    }

    /**
     * Polls every 10 ms; the condition is checked again before each deadline test, so a condition
     * that turns true late within the 3000 ms still passes.
     */
    static void await( String what, Callable<Boolean> condition ) throws Exception
    {
        final long deadline = System.currentTimeMillis() + 3000;
        while( !condition.call() )
        {
            if( System.currentTimeMillis() > deadline )
            {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    /**
     * The AssertionError from fail is not a JposException, so it escapes the catch and fails the
     * test.
     */
    static void assertFails( int errorCode, JposCall call ) throws Exception
    {
        try
        {
            call.call();
            fail("JposException " + errorCode + " expected");
        }
        catch( final JposException e )
        {
            assertEquals(e.getMessage(), errorCode, e.getErrorCode());
        }
    }

    /**
     * The application's callbacks: they record the events, whose source is a BaseControl proxy.
     */
    static final class Events implements EventCallbacks
    {
        /**
         * Copy-on-write lists let the test read them while events are added from another thread.
         */
        final List<Integer> statuses = new CopyOnWriteArrayList<Integer>();
        final List<DirectIOEvent> directIOEvents = new CopyOnWriteArrayList<DirectIOEvent>();
        /**
         * A dynamic proxy whose every call returns null, so no real control is needed.
         */
        private final BaseControl source = (BaseControl)Proxy.newProxyInstance(BaseControl.class.getClassLoader(),
                new Class<?>[] { BaseControl.class }, (proxy, method, args) -> null);

        @Override
        public void fireStatusUpdateEvent( StatusUpdateEvent e )
        {
            statuses.add(e.getStatus());
        }

        @Override
        public void fireDirectIOEvent( DirectIOEvent e )
        {
            directIOEvents.add(e);
        }

        @Override
        public void fireDataEvent( DataEvent e )
        {
        }

        @Override
        public void fireErrorEvent( ErrorEvent e )
        {
        }

        @Override
        public void fireOutputCompleteEvent( OutputCompleteEvent e )
        {
        }

        @Override
        public BaseControl getEventSource()
        {
            return source;
        }
    }
}
