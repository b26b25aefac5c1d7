/*
 * An immutable value object that holds the capabilities and claim id the adapter reports when it
 * is opened. The nested Builder checks each value as it is set, and build() rejects combinations
 * that do not fit together before copying the values into a new instance. WNCashDrawer copies
 * these values into its JavaPOS properties and uses the claim id to name its claim semaphore.
 */
package com.wn.retail.jpos113.cashdrawer;

import jpos.JposConst;

/**
 * Comprehensive open capabilities, built by a builder to make sure they are fully initialized.
 * 
 * @see Builder
 */
public final class WNCashDrawerOpenCaps
{
    /**
     * Defaults that apply to any value the builder is not given; build() refuses a claimId left at
     * its default.
     */
    private int capPowerReporting = 0;
    private String claimId = "";
    private String physicalDeviceName = "";
    private String physicalDeviceDescription = "";
    private boolean capStatus = false;
    private boolean capStatusMultiDrawerDetect = false;

    private WNCashDrawerOpenCaps()
    {
        // do nothing private
    }

    /**
     * Builder for {@link WNCashDrawerOpenCaps}
     */
    public static final class Builder
    {
        /**
         * Values accumulate in this private instance; build() copies them into a new object, so
         * setter calls after build() do not affect caps already returned.
         */
        private final WNCashDrawerOpenCaps tempCaps = new WNCashDrawerOpenCaps();

        /**
         * @see WNCashDrawerOpenCaps#getCapPowerReporting()
         */
        public Builder setCapPowerReporting(int capPowerReporting)
        {
            // Only the three JavaPOS power-reporting constants are accepted; any other value
            // throws IllegalArgumentException.
            switch(capPowerReporting)
            {
                case JposConst.JPOS_PR_NONE:
                case JposConst.JPOS_PR_STANDARD:
                case JposConst.JPOS_PR_ADVANCED:
                    tempCaps.capPowerReporting = capPowerReporting;
                    break;
                default:
                    throw new IllegalArgumentException("invalid CapPowerReporting initialization: "+capPowerReporting);
            }
            
            return this;
        }

        /**
         * @see WNCashDrawerOpenCaps#getPhysicalDeviceName()
         */
        public Builder setPhysicalDeviceName(String physicalDeviceName)
        {
            if(physicalDeviceName == null)
            {
                throw new IllegalArgumentException("invalid PhysicalDeviceName initialization: null");
            }
            
            tempCaps.physicalDeviceName = physicalDeviceName;
            
            return this;
        }

        /**
         * @see WNCashDrawerOpenCaps#getPhysicalDeviceDescription()
         */
        public Builder setPhysicalDeviceDescription(String physicalDeviceDescription)
        {
            if(physicalDeviceDescription == null)
            {
                throw new IllegalArgumentException("invalid PhysicalDeviceDescription initialization: null");
            }
            
            tempCaps.physicalDeviceDescription = physicalDeviceDescription;
            
            return this;
        }

        /**
         * @see WNCashDrawerOpenCaps#getClaimId()
         */
        public Builder setClaimId(String claimId)
        {
            // Null and empty values are rejected here, so the length check in build() only catches
            // a builder whose setClaimId() was never called.
            if(claimId == null)
            {
                throw new IllegalArgumentException("invalid claimId initialization: null");
            }
            else if(claimId.isEmpty())
            {
                throw new IllegalArgumentException("invalid claimId initialization: empty string");
            }
            
            tempCaps.claimId = claimId;
            
            return this;
        }

        /**
         * @see WNCashDrawerOpenCaps#getCapStatus()
         */
        public Builder setCapStatus(boolean capStatus)
        {
            tempCaps.capStatus = capStatus;
            return this;
        }

        /**
         * @see WNCashDrawerOpenCaps#getCapStatusMultiDrawerDetect()
         */
        public Builder setCapStatusMultiDrawerDetect(boolean capStatusMultiDrawerDetect)
        {
            tempCaps.capStatusMultiDrawerDetect = capStatusMultiDrawerDetect;
            return this;
        }

        /**
         * Builds the comprehensive capabilities of {@link WNCashDrawerOpenCaps}, by returning their
         * immutable representation
         * 
         * @return the just built instance of the open caps
         */
        public WNCashDrawerOpenCaps build()
        {
            // Multi-drawer detection requires drawer status, so this combination is refused.
            if( !tempCaps.capStatus && tempCaps.capStatusMultiDrawerDetect )
            {
                throw new IllegalArgumentException("setting CapStatus==false and CapStatusMultiDrawerDetect==true " +
                                                   "does not make sense");
            }
            
            if( tempCaps.claimId.length() == 0 )
            {
                throw new IllegalArgumentException("WNCashDrawerOpenCaps.claimId has not been initialized correctly");
            }

            // A new instance is created on every build(), so one builder can produce several
            // independent caps objects.
            final WNCashDrawerOpenCaps ret = new WNCashDrawerOpenCaps();
            
            ret.capPowerReporting = tempCaps.capPowerReporting;
            ret.physicalDeviceName = tempCaps.physicalDeviceName;
            ret.physicalDeviceDescription = tempCaps.physicalDeviceDescription;
            ret.capStatus = tempCaps.capStatus;
            ret.capStatusMultiDrawerDetect = tempCaps.capStatusMultiDrawerDetect;
            ret.claimId = tempCaps.claimId;

            return ret;
        }
    }

    /** JavaPOS important: this MUST be the OS-Service JPOS property value, NOT the physical value! */
    public int getCapPowerReporting()
    {
        return capPowerReporting;
    }

    public String getPhysicalDeviceDescription()
    {
        return physicalDeviceDescription;
    }

    public String getPhysicalDeviceName()
    {
        return physicalDeviceName;
    }

    public boolean getCapStatus()
    {
        return capStatus;
    }
    
    public boolean getCapStatusMultiDrawerDetect()
    {
        return capStatusMultiDrawerDetect;
    }

    /**
     * Returns the Claim id of the CI to be used as part of the semaphore name for claiming
     * 
     * @return a not empty string with the claim id.
     */
    public String getClaimId()
    {
        return claimId;
    }
}
