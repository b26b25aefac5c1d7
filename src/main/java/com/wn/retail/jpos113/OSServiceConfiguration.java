/*
 * Looks up the entry for a logical name in a registry that the factory installs, then reads its
 * properties as trimmed strings and converts them to int, boolean or String, with a default or a
 * mandatory check.
 */
package com.wn.retail.jpos113;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.config.JposEntryRegistry;

/**
 * The configuration of one logical device: the properties of its entry in the JavaPOS entry
 * registry, whether they were written as Strings or as typed props.
 */
public final class OSServiceConfiguration
{
    private static volatile JposEntryRegistry entryRegistry = null;

    private final JposEntry entry;

    /**
     * Called by the service instance factory before any configuration is read.
     */
    public static void setEntryRegistry( JposEntryRegistry registry )
    {
        entryRegistry = registry;
    }

    public OSServiceConfiguration( String logicalName ) throws JposException
    {
        // Read once into a local so the null check and the lookup use the same registry; with no
        // registry set yet the constructor fails exactly as for an unknown name, with
        // JPOS_E_NOEXIST.
        final JposEntryRegistry registry = entryRegistry;
        entry = registry == null ? null : registry.getJposEntry(logicalName);
        if( entry == null )
        {
            throw new JposException(JposConst.JPOS_E_NOEXIST, "no JavaPOS entry for logical device name '" + logicalName + "'");
        }
    }

    public int getOptionalValue( String name, int defaultValue ) throws JposException
    {
        final String value = getValue(name);
        try
        {
            // A typed Integer prop 5 reads as "5" and gives 5, and " 42 " gives 42; a value such
            // as "4x" fails with JPOS_E_NOSERVICE naming the entry.
            return value == null ? defaultValue : Integer.parseInt(value);
        }
        catch( final NumberFormatException e )
        {
            throw new JposException(JposConst.JPOS_E_NOSERVICE, "configuration entry '" + name + "' is not an integer: '" + value + "'", e);
        }
    }

    public boolean getOptionalValue( String name, boolean defaultValue )
    {
        final String value = getValue(name);
        // Any value other than true, in any case, reads as false: "yes" gives false.
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public String getMandatoryStringValue( String name ) throws JposException
    {
        final String value = getValue(name);
        if( value == null )
        {
            throw new JposException(JposConst.JPOS_E_NOSERVICE, "mandatory configuration entry '" + name + "' is missing");
        }
        return value;
    }

    private String getValue( String name )
    {
        final Object value = entry.getPropertyValue(name);
        // toString makes typed props and String props read alike; trimming drops surrounding
        // whitespace before any conversion.
        return value == null ? null : value.toString().trim();
    }
}
