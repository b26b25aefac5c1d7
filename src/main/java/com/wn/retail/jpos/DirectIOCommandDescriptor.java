package com.wn.retail.jpos;

/**
 * Describes one directIO command a device service supports; directIO command 999 answers with a
 * list of these.
 */
public final class DirectIOCommandDescriptor
{
}
