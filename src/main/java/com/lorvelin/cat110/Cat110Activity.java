/*
 * Adds only one step to the base windowed activity's setup: each time it is created, it sends a
 * start request to Cat110NotifyService.
 */
package com.lorvelin.cat110;

import android.content.Intent;
import android.os.Bundle;

import com.lorvelin.mobile_windows.MobileWindowsActivity;

public class Cat110Activity extends MobileWindowsActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // the push service runs beside the app
        startService(new Intent(this, Cat110NotifyService.class));
    }
}
