/*
 * Wraps an IWNCashDrawerDeviceAdapter in a tracing decorator that logs every call through a
 * WNLogger and then forwards it to the wrapped adapter. Each override logs the method name and
 * arguments, delegates, and logs either the return or the returned value. On a JposException or
 * RuntimeException it logs the exception at debug level and rethrows the same object. The wrapper
 * holds only its two final references and adds no state or call-order rules of its own, so callers
 * must follow whatever order the wrapped adapter needs.
 */
package com.wn.retail.jpos113.cashdrawer;

import com.wn.log.WNLogger;
import com.wn.retail.jpos.DirectIOCommandDescriptor;

import jpos.JposException;

/**
 * Factory for IWNCashDrawerDeviceAdapter instances.
 * 
 */
public final class IWNCashDrawerDeviceAdapterFactory {

    private IWNCashDrawerDeviceAdapterFactory() {
		// prevents instantiation
	}

    /**
     * Builds a new wrapper on every call and checks neither argument. A null logger fails with a
     * NullPointerException on the first delegated call. A null adapter gets as far as debugCall,
     * then throws at the delegation; the RuntimeException branch logs that and rethrows it.
     */
    public static final IWNCashDrawerDeviceAdapter createLoggingIWNCashDrawerDeviceAdapter(IWNCashDrawerDeviceAdapter objectToBeLogged, WNLogger logger) {
        return new IWNCashDrawerDeviceAdapterLogWrapper(objectToBeLogged, logger);
    }

	/**
	 * Logging Wrapper for IWNCashDrawerDeviceAdapter instances.
	 * 
	 */
	private static final class IWNCashDrawerDeviceAdapterLogWrapper implements IWNCashDrawerDeviceAdapter {

		/**
		 * Target of every forwarded call; it is set once in the constructor and never replaced.
		 */
		private final IWNCashDrawerDeviceAdapter objectToTrace;
        /**
         * Shared by all methods for call, return and exception entries.
         */
        private final WNLogger logger;

	    IWNCashDrawerDeviceAdapterLogWrapper(IWNCashDrawerDeviceAdapter objectToTrace, WNLogger logger) {
	    	this.objectToTrace = objectToTrace;
	    	this.logger = logger;
        }

	    @Override
		public final void setWNCashDrawerBackReference(final com.wn.retail.jpos113.cashdrawer.WNCashDrawer.BackReference reference) {
				// The reference is logged as passed. Only RuntimeException is caught because this
				// method declares no checked exception.
				logger.debugCall("setWNCashDrawerBackReference",reference);
				try {
					objectToTrace.setWNCashDrawerBackReference(reference);
					logger.debugReturn("setWNCashDrawerBackReference");
					return;
				}
				catch(RuntimeException ex) { // RuntimeExceptions
					logger.debug("runtime exception happened",ex);
					throw ex;
				}
		}

	    @Override
		public final WNCashDrawerOpenCaps open(final java.lang.String logicalName,final com.wn.retail.jpos113.OSServiceConfiguration deviceConfiguration) throws JposException {
				logger.debugCall("open",logicalName,deviceConfiguration);
				try {
					// The caller of open receives whatever debugReturnValue returns for the
					// delegate's result, not the delegate's value directly. The capabilities
					// therefore reach the caller only as far as the logger hands them back.
					return logger.debugReturnValue("open", objectToTrace.open(logicalName,deviceConfiguration));
				}
				catch(JposException je) { // checked Exception
					logger.debug("checked exception of type 'jpos.JposException' happened",je);
					throw je;
				}
				catch(RuntimeException ex) { // RuntimeExceptions
					logger.debug("runtime exception happened",ex);
					throw ex;
				}
		}

	    @Override
		public final void close() throws JposException {
				logger.debugCall("close");
				try {
					// If close throws, debugReturn is skipped. The trace then shows the call entry
					// followed directly by the exception entry.
					objectToTrace.close();
					logger.debugReturn("close");
					return;
				}
				catch(JposException je) { // checked Exception
					logger.debug("checked exception of type 'jpos.JposException' happened",je);
					throw je;
				}
				catch(RuntimeException ex) { // RuntimeExceptions
					logger.debug("runtime exception happened",ex);
					throw ex;
				}
		}

	    @Override
		public final void enableDevice(final boolean powerNotifyEnabled) throws JposException {
				logger.debugCall("enableDevice",powerNotifyEnabled);
				try {
					// The flag reaches the delegate unchanged, and the wrapper never reads it.
					objectToTrace.enableDevice(powerNotifyEnabled);
					logger.debugReturn("enableDevice");
					return;
				}
				catch(JposException je) { // checked Exception
					logger.debug("checked exception of type 'jpos.JposException' happened",je);
					throw je;
				}
				catch(RuntimeException ex) { // RuntimeExceptions
					logger.debug("runtime exception happened",ex);
					throw ex;
				}
		}

	    @Override
		public final void disableDevice() throws JposException {
				logger.debugCall("disableDevice");
				try {
					objectToTrace.disableDevice();
					logger.debugReturn("disableDevice");
					return;
				}
				catch(JposException je) { // checked Exception
					logger.debug("checked exception of type 'jpos.JposException' happened",je);
					throw je;
				}
				catch(RuntimeException ex) { // RuntimeExceptions
					logger.debug("runtime exception happened",ex);
					throw ex;
				}
		}

	    @Override
		public final java.lang.String checkHealthInternal() throws JposException {
				logger.debugCall("checkHealthInternal");
				try {
					// The health text comes back through debugReturnValue the same way as in open.
					return logger.debugReturnValue("checkHealthInternal", objectToTrace.checkHealthInternal());
				}
				catch(JposException je) { // checked Exception
					logger.debug("checked exception of type 'jpos.JposException' happened",je);
					throw je;
				}
				catch(RuntimeException ex) { // RuntimeExceptions
					logger.debug("runtime exception happened",ex);
					throw ex;
				}
		}

	    @Override
		public final java.lang.String checkHealthExternal() throws JposException {
				logger.debugCall("checkHealthExternal");
				try {
					// Uses the same return-value path as checkHealthInternal.
					return logger.debugReturnValue("checkHealthExternal", objectToTrace.checkHealthExternal());
				}
				catch(JposException je) { // checked Exception
					logger.debug("checked exception of type 'jpos.JposException' happened",je);
					throw je;
				}
				catch(RuntimeException ex) { // RuntimeExceptions
					logger.debug("runtime exception happened",ex);
					throw ex;
				}
		}

	    @Override
		public final java.lang.String checkHealthInteractive() throws JposException {
				logger.debugCall("checkHealthInteractive");
				try {
					// Uses the same return-value path as the other health checks.
					return logger.debugReturnValue("checkHealthInteractive", objectToTrace.checkHealthInteractive());
				}
				catch(JposException je) { // checked Exception
					logger.debug("checked exception of type 'jpos.JposException' happened",je);
					throw je;
				}
				catch(RuntimeException ex) { // RuntimeExceptions
					logger.debug("runtime exception happened",ex);
					throw ex;
				}
		}

	    @Override
		public final void directIO(final int command,final int[] data,final java.lang.Object obj) throws JposException {
				// The command, the data array and obj are logged before the delegate runs. Any
				// values the delegate later puts into them are not logged again by this wrapper.
				logger.debugCall("directIO",command,data,obj);
				try {
					objectToTrace.directIO(command,data,obj);
					logger.debugReturn("directIO");
					return;
				}
				catch(JposException je) { // checked Exception
					logger.debug("checked exception of type 'jpos.JposException' happened",je);
					throw je;
				}
				catch(RuntimeException ex) { // RuntimeExceptions
					logger.debug("runtime exception happened",ex);
					throw ex;
				}
		}

	    @Override
		public final java.util.List<DirectIOCommandDescriptor> directIO999() {
				logger.debugCall("directIO999");
				try {
					// No checked exception is declared here, so a failure can reach the caller
					// only as a RuntimeException, which is logged and rethrown.
					return logger.debugReturnValue("directIO999", objectToTrace.directIO999());
				}
				catch(RuntimeException ex) { // RuntimeExceptions
					logger.debug("runtime exception happened",ex);
					throw ex;
				}
		}

	    @Override
		public final void openDrawer(final int waitForOpenTimeout) throws JposException {
				logger.debugCall("openDrawer",waitForOpenTimeout);
				try {
					// The timeout is forwarded unchanged. The wrapper adds no waiting of its own,
					// so any delay comes from the delegate.
					objectToTrace.openDrawer(waitForOpenTimeout);
					logger.debugReturn("openDrawer");
					return;
				}
				catch(JposException je) { // checked Exception
					logger.debug("checked exception of type 'jpos.JposException' happened",je);
					throw je;
				}
				catch(RuntimeException ex) { // RuntimeExceptions
					logger.debug("runtime exception happened",ex);
					throw ex;
				}
		}

    } // class end

} // class end
// kate: indent-width 4; replace-tabs on; hl java;
