/*
 * Holds one audit log entry and renders it as a text line. The level, class, method and message
 * come from the constructor and the timestamp is taken when the record is built, so format() can
 * run later on another thread. format() joins the time, class, method and message with commas and
 * ends the line with the platform line separator.
 */
package com.quavero.poweralarm.log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

//----------------------------------------------------------------------------------------------------------------------------------------------------
public class TbsLogRecord
{
    /**
     * Four-digit year, slashes, then a 24-hour clock with seconds.
     */
    private static final String FORMAT = "yyyy/MM/dd HH:mm:ss";
    /**
     * This is the name of the system property, not the separator itself; formatRecord looks the
     * value up.
     */
    private static final String LINE_SEPARATOR = "line.separator";
    /**
     * Fields are joined without quoting, so a comma inside the class, method or message shows up
     * as one more separator in the line.
     */
    private static final char SEPARATOR = ',';

    private final String level;
    private final String className;
    private final String method;
    private final String message;
    /**
     * Set when the record is created and never changed.
     */
    private final Date time = new Date();

    //------------------------------------------------------------------------------------------------------------------------------------------------
    public TbsLogRecord(final String pLevel, final String pClassName, final String pMethod, final String pMessage)
    {
        level = pLevel;
        className = pClassName;
        method = pMethod;
        message = pMessage;
    }

    //------------------------------------------------------------------------------------------------------------------------------------------------
    public String format()
    {
        // The timestamp is the time the record was queued, not when the worker formats it.
        return formatRecord(level, className, method, message);
    }

    //------------------------------------------------------------------------------------------------------------------------------------------------
    private String formatRecord(final String pLevel, final String pClassname, final String pMethod, final String pMessage)
    {
        final StringBuilder sb = new StringBuilder();

        sb.append(formatTime());
        sb.append(SEPARATOR);
        sb.append(pClassname);
        sb.append(SEPARATOR);
        sb.append(pMethod);
        sb.append(SEPARATOR);
        sb.append(pMessage);
        // Each record ends its own line, so appending records to the file one after another keeps
        // one record per line.
        sb.append(System.getProperty(LINE_SEPARATOR));

        return sb.toString();
    }

    //------------------------------------------------------------------------------------------------------------------------------------------------
    private String formatTime()
    {
        // A new formatter on each call means no SimpleDateFormat instance is shared between
        // threads; Locale.US keeps the digits ASCII whatever the device language.
        return new SimpleDateFormat(FORMAT, Locale.US).format(time);
    }
}
//----------------------------------------------------------------------------------------------------------------------------------------------------
