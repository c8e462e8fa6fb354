/*
 * Runnable that gives its thread to the native pulse loop; it keeps the handler it receives, and
 * run posts nothing itself.
 */
package com.lorvelin.cat110;

import android.os.Handler;

public class Cat110NotifyServicePulseThread  implements Runnable
{
	Handler mHandler = null;
	public native void nativeOnDoNotifyServicePulseBackground(Cat110NotifyServicePulseThread thiz);
	public Cat110NotifyServicePulseThread(Handler Handler)  
    {  
		this.mHandler = Handler;
    }
    public void run()
    {
		nativeOnDoNotifyServicePulseBackground(this);
	}
}
