/*
 * Declares the logging calls — debug text, and errors with or without their own message — that
 * implementing classes must provide.
 */
package com.quavero.poweralarm.log;

//----------------------------------------------------------------------------------------------------------------------------------------------------
public interface TbsLogLogger
{
    public void debug(final String pMethod, final String pMessage);

    public void error(final String pMethod, final String pMessage, final Exception pException);

    public void error(final String pMethod, final Exception pException);
}
//----------------------------------------------------------------------------------------------------------------------------------------------------
