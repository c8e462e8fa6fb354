/*
 * Only the notification_cancelled action triggers anything: it sends a start request to
 * Cat110NotifyService, which reaches the service's start handling whether or not it is already
 * running. Other actions are ignored.
 */
package com.lorvelin.cat110;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationBroadcastReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // the notification was dismissed: Cat110NotifyService.onStart stops the looping sound
        if ("notification_cancelled".equals(intent.getAction()))
        {
            context.startService(new Intent(context, Cat110NotifyService.class));
        }
    }
}
