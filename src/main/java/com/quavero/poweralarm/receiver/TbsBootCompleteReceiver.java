/*
 * Reacts to the standard boot, locked-boot and "android.intent.action.QUICKBOOT_POWERON"
 * broadcasts by starting TbsPowerConnectionService, but only when the alarm preference is on.
 * onReceive sends each of those three actions to handleBootComplete and logs any other action as
 * an error. All logging goes through the base class helpers.
 */
package com.quavero.poweralarm.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.quavero.poweralarm.R;
import com.quavero.poweralarm.receiver.base.TbsBroadcastReceiverBase;
import com.quavero.poweralarm.service.TbsPowerConnectionService;

public class TbsBootCompleteReceiver extends  TbsBroadcastReceiverBase {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Catching Throwable keeps any failure, including an Error, from escaping onReceive; it is
        // logged through the Throwable overload of error instead.
        try {
            // only for boot actions
            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                handleBootComplete(context, intent.getAction());
            } else if (Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(intent.getAction())) {
                handleBootComplete(context, intent.getAction());
            } else if ("android.intent.action.QUICKBOOT_POWERON".equals(intent.getAction())) {
                handleBootComplete(context, intent.getAction());
            } else {
                // The null throwable means no stack trace is printed, only this message.
                error(context, "onReceive()", "Unexpected action=" + intent.getAction()+".", null);
            }
        } catch (Throwable t) {
            error(context, "onReceive()", t);
        }
    }

    protected void handleBootComplete(Context context, String action) {
        // The flag comes from default shared preferences via the base class; a missing key falls
        // back to the default constant defined in TbsApplication.
        if (isAlarmEnabled(context)) {
            Intent startServiceIntent = new Intent(context, TbsPowerConnectionService.class);
            // The ACTION_BOOT constant marks this start request as coming from a boot broadcast.
            startServiceIntent.setAction(TbsPowerConnectionService.ACTION_BOOT);
            // From Android 8.0 (API 26) a plain background service start can be refused while the
            // app is in the background, so startForegroundService is used there; the platform then
            // expects the started service to call startForeground promptly.
            if (isApi26()) {
                context.startForegroundService(startServiceIntent);
            } else {
                context.startService(startServiceIntent);
            }
            info(context, "handleBootComplete()",
                    context.getResources().getString(R.string.tbs_logmsg_bootcomplete) + " Action=" + action+".");
            info(context, "handleBootComplete()",
                    "Started power connection service");
        } else {
            info(context, "handleBootComplete()",
                    context.getResources().getString(R.string.tbs_logmsg_bootcomplete) + " Action=" + action+". Not starting power connection service.");
        }
    }

    /**
     * Build.VERSION_CODES.O is API level 26, so this is true on Android 8.0 and later.
     */
    private boolean isApi26() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}
