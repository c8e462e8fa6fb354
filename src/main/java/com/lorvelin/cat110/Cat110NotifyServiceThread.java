/*
 * Runs the service's main native background loop on its own thread and offers post methods that
 * turn calls into mHandler messages. Each post fills a Bundle with the keys the service's handler
 * reads, sets the matching message code, and returns 1 if the message was queued, else 0.
 */
package com.lorvelin.cat110;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class Cat110NotifyServiceThread  implements Runnable
{
	private Handler mHandler = null;
	private String mLocalPath = "";
	public native void nativeOnDoNotifyServiceBackground(Cat110NotifyServiceThread thiz, String LocalPath);
	public Cat110NotifyServiceThread(Handler Handler, String LocalPath)  
    {  
		this.mHandler = Handler;
		this.mLocalPath = LocalPath;
    }

    /**
     * Keys id, title, content and sound match what the handler reads before calling showNotify;
     * sendMessage returns false once the handler's looper has quit, which gives 0.
     */
    public long postShowNotify(int id, String title, String content, String soundname)
    {
        Bundle bundle = new Bundle(); 
        bundle.putInt("id", id);
        bundle.putString("title", title);
        bundle.putString("content", content);
        bundle.putString("sound", soundname);
        
        Message myMessage = mHandler.obtainMessage();
        myMessage.what = Cat110NotifyService.SHOW_NOTIFY;
        myMessage.setData(bundle);
        Log.e("soundname", soundname);
        return mHandler.sendMessage(myMessage)?1:0;
    }
    
    /**
     * The handler only saves the gateway to preferences; the running service keeps its current
     * gateway.
     */
    public long postUpdateGateway(String NewGateway)
    {
    	Bundle bundle = new Bundle(); 
        bundle.putString("gateway", NewGateway);
        
        Message myMessage = mHandler.obtainMessage();
        myMessage.what = Cat110NotifyService.UPDATE_GATEWAY;
        myMessage.setData(bundle);
        return mHandler.sendMessage(myMessage)?1:0;
	}

	/**
	 * Both event posts carry an empty Bundle; the message code alone tells the handler which
	 * client callback to fire.
	 */
	public long postHomeEventRecordChanged()
    {
        Bundle bundle = new Bundle();

        Message myMessage = mHandler.obtainMessage();
        myMessage.what = Cat110NotifyService.HOME_EVENT_RECORD_CHANGED;
        myMessage.setData(bundle);
        return mHandler.sendMessage(myMessage)?1:0;
    }

    public long postHomeEventTaggedChanged()
    {
        Bundle bundle = new Bundle();

        Message myMessage = mHandler.obtainMessage();
        myMessage.what = Cat110NotifyService.HOME_EVENT_TAGGED_CHANGED;
        myMessage.setData(bundle);
        return mHandler.sendMessage(myMessage)?1:0;
    }
    
    /**
     * Blocks for as long as the native loop runs; the service's onDestroy joins this thread after
     * nativeOnQuit.
     */
    public void run()
    {
		nativeOnDoNotifyServiceBackground(this, this.mLocalPath);
	}
}
