/*
 * Widens the JavaPOS BaseService with the power, statistics and firmware members, and with
 * JposServiceInstance, so one object serves both as the loader's service instance and as the
 * device service.
 */
package com.wn.retail.jpos113;

import jpos.JposException;
import jpos.loader.JposServiceInstance;
import jpos.services.BaseService;

/**
 * The JavaPOS members every 1.13 device service shares, whatever its device category: the base
 * service, power reporting, statistics and firmware update.
 */
public interface IBaseService extends BaseService, JposServiceInstance
{
    /**
     * WNCommonDevice keeps PowerNotify and PowerState itself and asks the device category only for
     * CapPowerReporting.
     */
    int getCapPowerReporting() throws JposException;
    int getPowerNotify() throws JposException;
    void setPowerNotify( int powerNotify ) throws JposException;
    int getPowerState() throws JposException;

    boolean getCapStatisticsReporting() throws JposException;
    boolean getCapUpdateStatistics() throws JposException;
    void resetStatistics( String statisticsBuffer ) throws JposException;
    void retrieveStatistics( String[] statisticsBuffer ) throws JposException;
    void updateStatistics( String statisticsBuffer ) throws JposException;

    boolean getCapCompareFirmwareVersion() throws JposException;
    boolean getCapUpdateFirmware() throws JposException;
    void compareFirmwareVersion( String firmwareFileName, int[] result ) throws JposException;
    void updateFirmware( String firmwareFileName ) throws JposException;
}
