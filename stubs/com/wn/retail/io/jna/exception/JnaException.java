/*
 * Stand-in for the exception of the native I/O library; see JnaFactory.
 */
package com.wn.retail.io.jna.exception;

public class JnaException extends Exception
{
    private static final long serialVersionUID = 1L;
}
