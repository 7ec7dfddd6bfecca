/*
 * Declares two outgoing message operations, SMS and email, for implementations to provide.
 */
package com.quavero.poweralarm.service;

public interface TbsSend
{
    void sendSms(String pNumber, String pMessage);
    void sendEmail(String pTo, String pSubject, String pBody);
}
