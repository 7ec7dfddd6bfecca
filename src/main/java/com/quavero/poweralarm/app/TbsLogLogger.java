/*
 * Logging contract for debug messages and for errors, with exception or message.
 */
package com.quavero.poweralarm.app;

public interface TbsLogLogger
{
  void debug(String aMethod, String aMsg);

  void error(String aMethod, Exception aE);

  void error(String aMethod, String aMsg, Throwable aE);
} // TbsLogLogger
