/*
 * TbsSend implementation whose SMS and email methods ignore their arguments, send nothing and
 * return immediately.
 */
package com.quavero.poweralarm.service;

public class TbsSendNothing implements TbsSend
{
    @Override
    public void sendSms(String pNumber, String pMessage)
    {
        // Do nothing.
    }

    @Override
    public void sendEmail(String pTo, String pSubject, String pBody)
    {
        // Do nothing.
    }
}
