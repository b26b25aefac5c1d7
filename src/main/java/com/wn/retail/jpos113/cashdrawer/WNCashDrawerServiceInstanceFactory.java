/*
 * Builds the cash drawer device service that the JavaPOS loader requests for a logical device
 * name. createInstance first passes the service manager's entry registry to
 * OSServiceConfiguration. It then instantiates the device adapter named in the entry, wraps that
 * adapter in a logging adapter when debug logging is on, and builds a WNCashDrawer around it. With
 * debug enabled, the returned service is a LoggedWNCashDrawer that traces each call before
 * delegating; otherwise the plain WNCashDrawer is returned. Any failure during creation is logged
 * and rethrown as a JposException with code JPOS_E_NOSERVICE.
 */
package com.wn.retail.jpos113.cashdrawer;

import com.wn.log.WNLogger;
import com.wn.log.WNLoggerFactory;
import com.wn.retail.jpos113.ALoggedBaseService;
import com.wn.retail.jpos113.OSServiceConfiguration;
import com.wn.retail.jpos113.WNCommonDevice;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;
import jpos.loader.JposServiceLoader;
import jpos.loader.JposServiceManager;
import jpos.services.CashDrawerService113;

/**
 *  Standard JposServiceFactory for CashDrawers.
 *  
 *  <p>Provides additional Debug-Logging functionality to already available services, but will not set Log-Level.
 */
public final class WNCashDrawerServiceInstanceFactory
implements JposServiceInstanceFactory {

	public final JposServiceInstance createInstance(final String aJposDeviceName, final JposEntry aJposEntry) throws JposException {
		final WNLogger log = WNLoggerFactory.getLogger(buildDSLoggerBaseName(aJposDeviceName), WNCashDrawer.class.getSimpleName());
		log.debug("trying to create Device Service instance of %s for logical open name '%s'", WNCashDrawer.class.getName(), aJposDeviceName);
		final JposServiceManager jposServiceManager = JposServiceLoader.getManager();
		// This happens before any adapter or service is built, so code run during instantiation
		// already sees the registry.
		OSServiceConfiguration.setEntryRegistry(jposServiceManager.getEntryRegistry());
		JposServiceInstance service = null;
		try {
			// instantiate the device adapter configured in the jpos entry
			IWNCashDrawerDeviceAdapter deviceAdapter = WNCommonDevice.Util.instantiateDeviceAdapter(IWNCashDrawerDeviceAdapter.class, aJposEntry);
			// The debug check is made only at creation time, so a later change of log level
			// neither adds nor removes the logging wrappers on this instance.
			if (log.isDebugEnabled()) {
				WNLogger adapterLogger = WNLoggerFactory.getLogger(buildDSLoggerBaseName(aJposDeviceName), IWNCashDrawerDeviceAdapter.class.getSimpleName());
				deviceAdapter = IWNCashDrawerDeviceAdapterFactory.createLoggingIWNCashDrawerDeviceAdapter(deviceAdapter, adapterLogger);
			}
			
			final WNCashDrawer cashDrawer = new WNCashDrawer(deviceAdapter, log);
			if (log.isDebugEnabled()) {
				service = new LoggedWNCashDrawer(cashDrawer, log);
			} else {
				service = cashDrawer;
			}
		} catch (JposException je) {
			// A JposException from the adapter or the constructor keeps its message behind a
			// prefix, but its error code is replaced by JPOS_E_NOSERVICE; the original stays
			// attached as the cause.
			throw logged(
					new JposException(JposConst.JPOS_E_NOSERVICE, "Device Service instance creation failed: " + je.getMessage(), je),
							log);
		} catch (Throwable t) {
			// Every other Throwable, errors included, is wrapped in a plain Exception carrying its
			// message, and that Exception becomes the cause of the JPOS_E_NOSERVICE exception.
			throw logged(
					new JposException(JposConst.JPOS_E_NOSERVICE, "Device Service instance creation failed with NONE-JposException: " + t.getMessage(), new Exception(t.getMessage(), t)),
							log);
		}
		log.debug("instance of %s for logical open name '%s' successfully created", WNCashDrawer.class.getName(), aJposDeviceName);
		return service;
	}

	/**
	 * Returns the same exception it logs, so callers can log and throw in one expression.
	 */
	private static JposException logged(final JposException je, final WNLogger logger) {
		logger.error(je.getMessage(), je);
		return je;
	}

	/**
	 * For example, device name "CD1" gives "CashDrawer.CD1.DS". The service logger and the adapter
	 * logger share this base name.
	 */
	private static String buildDSLoggerBaseName(final String aJposDeviceName) {
		return String.format("CashDrawer.%s.DS", aJposDeviceName);
	}
	
	/**
	 * Debug decorator that delegates each call to the wrapped drawer through device(). Every
	 * exception goes through handleException, and whatever that returns is thrown.
	 */
	private static final class LoggedWNCashDrawer
	extends ALoggedBaseService<WNCashDrawer>
	implements CashDrawerService113 {
		
		/**
		 * Used for the trace calls in the getters; the action methods use the base class's
		 * logger() instead.
		 */
		private final WNLogger logger;
		
		private LoggedWNCashDrawer(final WNCashDrawer cashDrawer, final WNLogger logger) {
			super(cashDrawer, logger);
			this.logger = logger;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean getCapStatusMultiDrawerDetect() throws JposException {
			final String me = "getCapStatusMultiDrawerDetect()";
			logger.traceCall(me);
			try {
				// traceReturnValue hands back the value it is given, so the getter's result passes
				// through the log call unchanged.
				return	logger.traceReturnValue(me, device().getCapStatusMultiDrawerDetect());
			} catch (final JposException je) {
				throw handleException(me, je);
			} catch (final java.lang.Throwable t){
				throw handleException(me, t);
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean getCapStatus() throws JposException {
			final String me = "getCapStatus()";
			logger.traceCall(me);
			try {
				return	logger.traceReturnValue(me, device().getCapStatus());
			} catch (final JposException je) {
				throw handleException(me, je);
			} catch (final java.lang.Throwable t){
				throw handleException(me, t);
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean getDrawerOpened() throws JposException {
			final String me = "getDrawerOpened()";
			logger.traceCall(me);
			try {
				return	logger.traceReturnValue(me, device().getDrawerOpened());
			} catch (final JposException je) {
				throw handleException(me, je);
			} catch (final java.lang.Throwable t){
				throw handleException(me, t);
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void openDrawer() throws JposException {
			final String me = "openDrawer()";
			logger().debugCall(me);
			try {
				device().openDrawer();
				// Reached only when openDrawer completes without throwing, so a missing return
				// entry in the log marks a failed call.
				logger().debugReturn(me);
			} catch (final JposException je) {
				throw handleException(me, je);
			} catch (final java.lang.Throwable t){
				throw handleException(me, t);
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void waitForDrawerClose(final int beepTimeout, final int beepFrequency, final int beepDuration, final int beepDelay) throws JposException {
			// The logged call text includes all four beep arguments, so each traced wait can be
			// matched to the values it was given.
			final String me = String.format("waitForDrawerClose(beepTimeout=%d, beepFrequency=%d, beepDuration=%d, beepDelay=%d)", beepTimeout, beepFrequency, beepDuration, beepDelay);
			logger().debugCall(me);
			try {
				device().waitForDrawerClose(beepTimeout, beepFrequency, beepDuration, beepDelay);
				logger().debugReturn(me);
			} catch (final JposException je) {
				throw handleException(me, je);
			} catch (final java.lang.Throwable t){
				throw handleException(me, t);
			}
		}
	}
}
