/*
 * Runs a background Android service that passes push settings, network state and Wi-Fi/cell scan
 * data to a native library, and turns the library's requests into notifications and client
 * callbacks. onCreate loads the "settings" preferences into fields and initialises the native side
 * once. It then starts two worker threads and sends the current conditions to native code, and a
 * connectivity receiver sends the same conditions again on every network change. Worker threads
 * post messages to mHandler, which shows notifications, saves a new gateway, switches the location
 * manager on or off, or passes events to the registered ICat110Activity callbacks. Bound clients
 * use Cat110NotifyServiceImpl to change the condition fields, read home-event data and mute sound.
 */
package com.lorvelin.cat110;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.SystemClock;

import de.quist.app.errorreporter.ExceptionReporter;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class Cat110NotifyService extends Service
{
    /**
     * Loads the native library when the class is first initialised, so the native methods below
     * are linked before onCreate calls nativeOnInit.
     */
    static
    {
        System.loadLibrary("cat110");
    }

    /**
     * Message codes that Cat110NotifyServiceThread sets as Message.what, and that mHandler
     * dispatches on.
     */
    final static int SHOW_NOTIFY = 1;
    final static int UPDATE_TRAFFIC_STATS_RESET = 2;
    final static int UPDATE_TRAFFIC_STATS_ITEM = 3;
    final static int UPDATE_GATEWAY = 4;
    final static int CREATE_OR_DESTROY_LOCATION_MANAGER = 5;
    final static int HOME_EVENT_RECORD_CHANGED = 6;
    final static int HOME_EVENT_TAGGED_CHANGED = 7;

    private static final String TAG = "Cat110NotifyService";

    private Object mLock = new Object();
    /**
     * Worker thread running Cat110NotifyServiceThread, kept so onDestroy can join it; the pulse
     * thread is not kept anywhere.
     */
    private Thread mThread = null;
    /**
     * Makes nativeOnInit and nativeOnQuit alternate, so neither runs twice in a row.
     */
    private boolean mInited = false;
    /**
     * Push conditions, last loaded by LoadConfig or received through pushCondChanged; the
     * connectivity receiver sends them to native code again on each network change.
     */
    private String mGateway = "";
    private String mUsername = "";
    private String mPassword = "";
    private String mAppId = "";
    /**
     * 1 means push is on, and any other value counts as off; together with a non-empty
     * mHomeTrigger it decides whether the location manager exists.
     */
    private int mPushEnabled = 0;
    private String mHomeTrigger = "";
    /**
     * Latest JSON from the location manager's onInfoChanged; it is not cleared when the manager is
     * dropped.
     */
    private String mScanResults = "";
    private int mClientHint = 0;

    private MediaPlayer mWavPlayer = null;

    /**
     * Created and dropped together by checkCreateOrDestroyLocationManager; a non-null
     * mLocationManager is what getHomeEventStatus reports as active.
     */
    private CellInfoManager mCellManager = null;
    private WifiInfoManager mWifiManager = null;
    private CellLocationManager mLocationManager = null;

    /**
     * Elapsed-realtime milliseconds when push was first seen enabled, with 0 meaning not yet;
     * nothing in this class resets it, so turning push off keeps the old start time.
     */
    public long mElapsedTimeWhenServiceEnabled = 0;

    public int getHomeEventStatus()
    {
        // 1 while the location manager exists, otherwise 0.
        if (mLocationManager != null)
            return 1;

        return 0;
    }

    public String getHomeEventRecords()
    {
        // Both getters return whatever string the native library produces for the home-event
        // records or tagged events.
        return nativeGetHomeEventRecords(this);
    }

    public String getHomeEventTaggeds()
    {
        return nativeGetHomeEventTaggeds(this);
    }

    public String getHomeEventScanResults()
    {
        // Returns an empty string while no location manager runs, even if an earlier scan left
        // mScanResults set.
        if (mLocationManager == null)
            return "";

        return mScanResults;
    }

    public void postCreateOrDestroyLocationManager()
    {
        // Defers the check to mHandler, so it runs on the handler's thread (the same one as
        // onCreate's direct call) even when a binder thread triggers it.
        Message myMessage = mHandler.obtainMessage();
        myMessage.what = CREATE_OR_DESTROY_LOCATION_MANAGER;
        mHandler.sendMessage(myMessage);
    }
    
    // Delete action broadcast
    protected PendingIntent getDeleteIntent() 
    {
        // Broadcast sent to NotificationBroadcastReceiver with action "notification_cancelled"
        // when the user dismisses the notification; with request code 0 and flags 0, repeated
        // calls match the same PendingIntent.
        Intent intent = new Intent(this, NotificationBroadcastReceiver.class);
        intent.setAction("notification_cancelled");
        return PendingIntent.getBroadcast(this, 0, intent, 0);
    }

    public void updateServiceEnableTime(int vPushEnabled)
    {
        // Only the first call with push enabled sets the time, and later calls leave it alone. For
        // example, enabled at 5000 ms of elapsed time and queried at 65000 ms,
        // pushGetServiceElapsedSeconds returns 60.
        if (1 == vPushEnabled && 0 == mElapsedTimeWhenServiceEnabled)
        {
            mElapsedTimeWhenServiceEnabled = SystemClock.elapsedRealtime();
        }
    }
    
    public void stopSound()
    {
        // Stops the looping player and drops it; does nothing when no player exists. It is called
        // by the 10 s timer, mute, onStart and before each new notification.
        if (mWavPlayer != null)
        {
            mWavPlayer.stop();
            mWavPlayer = null;
        }
    }
    
    /**
     * Builds a legacy Notification that opens Cat110Activity when tapped, then posts it under id,
     * so a second call with the same id replaces the first.
     */
    public boolean showNotify(int id, String title, String content, String soundName)
    {
        // 创建通知栏
        Notification myNoti = new Notification();
        if (myNoti == null) return false;
        
        // 设置通知栏点击跳转Intent
        Intent notificationIntent = new Intent(this, Cat110Activity.class);
        if (notificationIntent == null) return false;
        
        // 包装Intent为PendingIntent，用于跳转
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        if (contentIntent == null) return false;
        
        myNoti.contentIntent = contentIntent;
        // Finds the drawable named "icon" at runtime; getIdentifier returns 0 when no such
        // drawable exists.
        myNoti.icon = getResources().getIdentifier("icon", "drawable", getPackageName());
        myNoti.tickerText = content; // 滚动通知
        
        // Auto-cancel removes the notification once the user taps it.
        myNoti.flags |= Notification.FLAG_AUTO_CANCEL;
        
        // 停止老的声音
        stopSound();

        // 设置默认的提示声音
        if ( soundName == null 
            || soundName.equals("default")
            || soundName.equals("") )
        {
            // null, "default" and "" all fall back to the system default sound.
            myNoti.defaults = Notification.DEFAULT_SOUND;
        }
        else
        {
            // 自定义声音
            // 播放声音
            boolean useSystemSound = false;

            if ( useSystemSound )
            {
                myNoti.sound = Uri.parse("android.resource://" + getPackageName() + "/raw/" + soundName);
                myNoti.flags |= Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
            }
            else
            {
                // A custom sound plays in a loop from the service's own MediaPlayer, looked up by
                // name among the raw resources, instead of through the notification; if create
                // returns null, nothing plays.
                mWavPlayer = MediaPlayer.create(this, getResources().getIdentifier(soundName, "raw", getPackageName()));
                if (mWavPlayer != null)
                {
                    mWavPlayer.setLooping(true);
                    mWavPlayer.start();
                }

                // Dismissing the notification fires the delete broadcast, and the delayed task
                // below stops the loop after 10 s (10 * 1000 ms) in any case.
                myNoti.deleteIntent = getDeleteIntent();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stopSound();
                    }
                }, 10 * 1000);
            }
        }
        
        // 设置通知的事件消息
        myNoti.setLatestEventInfo(this, title, content, contentIntent);

        // 把Notification传递给NotificationManager
        NotificationManager myNotiManager =
                    (NotificationManager)
                        getSystemService(Context.NOTIFICATION_SERVICE);
        
        // Posting with an existing id replaces that notification; pushAllRead cancels id 1 only.
        myNotiManager.notify(id, myNoti);
        return true;
    }
    
    public String getCurrentLocale()
    {
        Locale l = Locale.getDefault();
        // Locale in Locale.toString form, for example "en_US" for English in the United States.
        return l.toString();
    }
    
    public String getDataPath()
    {
        // Files directory with a trailing slash; onCreate builds the same string for
        // Cat110NotifyServiceThread.
        return getFilesDir().getAbsolutePath() + "/";
    }

    /**
     * Looks up a raw resource by the part of the name before the first dot, so "alert.wav" (nPos
     * 5, substring "alert") and "alert" both give raw/alert. Reads it into one array sized by
     * available(), or returns null when the resource is missing or reading fails.
     */
    public byte[] loadRawResource(String i_sResName)
    {
        byte[] data = null;
        int nResId = -1;

        int nPos = i_sResName.indexOf('.');
        if (-1 == nPos)
        {
            nResId = getResources().getIdentifier(i_sResName, "raw", getPackageName());
        }
        else
        {
            nResId = getResources().getIdentifier(i_sResName.substring(0, nPos), "raw", getPackageName());
        }

        try
        {
            // An unknown name gives id 0, which openRawResource rejects with
            // Resources.NotFoundException, caught below as a null result.
            InputStream is = getResources().openRawResource(nResId);
            try
            {
                data = new byte[is.available()];
                is.read(data, 0, data.length);
            }
            catch (IOException e)
            {
                data = null;
            }
            finally
            {
                // The stream is closed in finally, whether the read succeeded or not.
                try
                {
                    is.close();
                }
                catch (IOException e)
                {
                    // Nothing we can do.
                }
            }
        }
        catch (Resources.NotFoundException e)
        {
            data = null;
        }

        return data;
    }
    
    /**
     * Native entry points; each takes the service as thiz, and the stub below passes the long
     * results of the change calls straight back to binder clients.
     */
    public native void nativeOnInit(Cat110NotifyService thiz);
    public native void nativeOnQuit(Cat110NotifyService thiz);
    public native void nativeOnInitTrafficStats(Cat110NotifyService thiz, String sLast_storage_sd, String sLast_storage_app, String sLast_rx_bytes, String sLast_tx_bytes);
    public native long nativeOnPushCondChanged(Cat110NotifyService thiz, int TriggerByUser, int NewState, int vNetworkType, String NewGateway, String NewProxy, String NewUserName, String NewPassword, String NewAppId, int ClientHint, String Model, String OSVer, String AppVer);
    public native long nativeOnHomeTriggerChanged(Cat110NotifyService thiz, String NewTrigger);
    public native long nativeOnScanChanged(Cat110NotifyService thiz, String NewScan);
    public native long nativeOnConnectedBssidChanged(Cat110NotifyService thiz, String NewBssid);
    public native long nativeOnPushAllRead(Cat110NotifyService thiz);
    public native String nativeOnPushGetTrafficStats(Cat110NotifyService thiz);
    public native long nativeOnPushResetTrafficStats(Cat110NotifyService thiz);

    public native String nativeGetHomeEventRecords(Cat110NotifyService thiz);
    public native String nativeGetHomeEventTaggeds(Cat110NotifyService thiz);

    public long getNetworkType()
    {
        // Returns 1 when Wi-Fi is connected, else 2 when mobile is connected and an active network
        // exists, else 0, and any exception also gives 0. Wi-Fi wins when both are up, and callers
        // cast the result to int for nativeOnPushCondChanged.
        long connectionType = 0;
        final ConnectivityManager connec =  
                (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);  
        if (connec == null) return 0;

        try
        {
            NetworkInfo nWifi  = connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo nMoblie  = connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (nWifi != null && nWifi.isConnected())
                connectionType = 1;
            else if (nMoblie != null && nMoblie.isConnected())
            {
                NetworkInfo  n = connec.getActiveNetworkInfo();
                if (n != null)
                {
                    connectionType = 2;
                }
            }
        }
        catch (Exception e)
        {
            return 0;
        }

        return connectionType;
    }

    public String getNetworkProxy()
    {
        // Builds "host:port" from the global default proxy, for example host proxy.local with port
        // 8080 gives "proxy.local:8080"; returns "" when no host is set.
        String host = android.net.Proxy.getDefaultHost();
        int port	= android.net.Proxy.getDefaultPort();

        if (host == null || host.length() == 0)
            return "";

        return	host + ":" + port;
    }

    public String getVersionName()
    {
        // versionName from the installed package, or "" if the lookup throws
        // NameNotFoundException.
        PackageInfo pkg = null;

        try
        {
            pkg = getPackageManager().getPackageInfo(getApplication().getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }

        if (pkg != null)
            return pkg.versionName;

        return "";
    }

    public String getConnectedWifiBssid()
    {
        // 1.获取wifi管理服务
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // Returns "" when the Wi-Fi service, the connection info or the BSSID is unavailable, or
        // when getConnectionInfo throws.
        if (wifiManager == null) return "";

        // 2.获取当前连接信息
        WifiInfo wifiInfo = null;
        String BSSID = "";
        try
        {
            wifiInfo = wifiManager.getConnectionInfo();
        }
        catch(Exception e)
        {
        }

        if (wifiInfo == null)
            return "";

        BSSID = wifiInfo.getBSSID();
        if (BSSID == null)
            return "";

        return BSSID;
    }
    
    private void checkCreateOrDestroyLocationManager()
    {
        // Keeps the location manager alive only while push is 1 and a home trigger is set, and
        // otherwise stops it and drops all three helpers. Calls made in an unchanged state do
        // nothing. Exceptions are swallowed; if one happens before mLocationManager is assigned,
        // the next call tries to create it again.
        if ( 1 == mPushEnabled
                && !mHomeTrigger.equals("") )
        {
            try
            {
                if ( mLocationManager == null )
                {
                    mCellManager = new CellInfoManager(this);
                    mWifiManager = new WifiInfoManager(this);
                    // onInfoChanged caches the JSON, passes it to native code and only then
                    // notifies clients, so a client that reacts by calling
                    // pushGetHomeEventScanResults sees the new value.
                    mLocationManager = new CellLocationManager(this, mCellManager, mWifiManager) {

                        @Override
                        public void onLocationChanged() {

                        }

                        @Override
                        public void onInfoChanged(String json) {
                            mScanResults = json;
                            nativeOnScanChanged(Cat110NotifyService.this, json);
                            tellActivityHomeEventScanResultChanged();
                        }
                    };

                    mLocationManager.start();
                }
            }
            catch(Exception e)
            {

            }
        }
        else
        {
            try
            {
                if ( mLocationManager != null )
                {
                    mLocationManager.stop();
                    mLocationManager = null;
                    mCellManager = null;
                    mWifiManager = null;
                }
            }
            catch(Exception e)
            {

            }
        }
    }
    
    public void tellActivityHomeEventRecordChanged()
    {
        try
        {
            // Calls each registered client between beginBroadcast and finishBroadcast. The
            // RemoteException catch is outside the loop, so the first failing client ends delivery
            // of this event to the rest, and finishBroadcast still runs. The outer catch swallows
            // anything else, such as the IllegalStateException that beginBroadcast throws while
            // another broadcast is in progress.
            int N = mCallbacks.beginBroadcast();
            try 
            {
                for (int i=0; i<N; i++)
                {
                    mCallbacks.getBroadcastItem(i).homeEventRecordChanged();
                }
            }
            catch (RemoteException e)
            {
                // The RemoteCallbackList will take care of removing
                // the dead object for us.
            }
            mCallbacks.finishBroadcast();
        }
        catch(Exception e)
        {

        }
    }

    public void tellActivityHomeEventTaggedChanged()
    {
        try
        {
            // Same broadcast pattern, for tagged-event changes.
            int N = mCallbacks.beginBroadcast();
            try
            {
                for (int i=0; i<N; i++)
                {
                    mCallbacks.getBroadcastItem(i).homeEventTaggedChanged();
                }
            }
            catch (RemoteException e)
            {
                // The RemoteCallbackList will take care of removing
                // the dead object for us.
            }
            mCallbacks.finishBroadcast();
        }
        catch(Exception e)
        {

        }
    }
    
    public void tellActivityHomeEventScanResultChanged()
    {
        try
        {
            // Same broadcast pattern, for new scan results; it is called from onInfoChanged rather
            // than from mHandler.
            int N = mCallbacks.beginBroadcast();
            try
            {
                for (int i=0; i<N; i++)
                {
                    mCallbacks.getBroadcastItem(i).homeEventScanResultChanged();
                }
            }
            catch (RemoteException e)
            {
                // The RemoteCallbackList will take care of removing
                // the dead object for us.
            }
            mCallbacks.finishBroadcast();
        }
        catch(Exception e)
        {

        }
    }
    
    /**
     * A Handler made without a Looper binds to the constructing thread, which is the main thread
     * for a service, so messages from the worker threads are handled there.
     */
    private Handler mHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            if (SHOW_NOTIFY == msg.what)
            {
                // 得到发送过来的消息
                int id = msg.getData().getInt("id");
                String title = msg.getData().getString("title");
                String content = msg.getData().getString("content");
                String soundName = msg.getData().getString("sound");

                // The Bundle keys match those written by Cat110NotifyServiceThread.postShowNotify;
                // a missing key gives 0 or null, and a null sound selects the default sound.
                showNotify(id, title, content, soundName);
            }
            else if (UPDATE_TRAFFIC_STATS_RESET == msg.what
                    || UPDATE_TRAFFIC_STATS_ITEM == msg.what)
            {

            }
            else if (UPDATE_GATEWAY == msg.what)
            {
                // Saves the gateway under the "gateway" key that LoadConfig reads, so it takes
                // effect from the next load; mGateway itself is not changed here. commit writes
                // synchronously on this thread.
                String newGateway = msg.getData().getString("gateway");
                SharedPreferences settings = getSharedPreferences("settings", 0);
                if(settings != null)
                {
                    SharedPreferences.Editor editor = settings.edit();
                    if(editor != null)
                    {
                        editor.putString("gateway", newGateway);
                        editor.commit();
                    }
                }
            }
            else if (CREATE_OR_DESTROY_LOCATION_MANAGER == msg.what)
            {
                checkCreateOrDestroyLocationManager();
            }
            else if (HOME_EVENT_RECORD_CHANGED == msg.what)
            {
                tellActivityHomeEventRecordChanged();
            }
            else if (HOME_EVENT_TAGGED_CHANGED == msg.what)
            {
                tellActivityHomeEventTaggedChanged();
            }
        }
    };

    /**
     * On every CONNECTIVITY_ACTION broadcast, sends the BSSID, the push conditions (trigger flag
     * 0, with fresh network type and proxy) and the home trigger again, in the same order onCreate
     * uses.
     */
    BroadcastReceiver mNetworkStateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            nativeOnConnectedBssidChanged(Cat110NotifyService.this, getConnectedWifiBssid());
            updateServiceEnableTime(mPushEnabled);
            nativeOnPushCondChanged(Cat110NotifyService.this, 0, mPushEnabled, (int)getNetworkType(), mGateway, getNetworkProxy(), mUsername, mPassword, mAppId, mClientHint, android.os.Build.MODEL, android.os.Build.VERSION.RELEASE, getVersionName());
            nativeOnHomeTriggerChanged(Cat110NotifyService.this, mHomeTrigger);
        }
    };
    
    // 绑定服务，实现交互
    public class Cat110NotifyServiceImpl extends ICat110NotifyService.Stub
    {
        // ICat110NotifyService 服务的接口方法
        @Override
        public long pushCondChanged(int vTriggerByUser, int vPushEnabled, String vGateway,
                String vUsername, String vPassword, String vAppId, int vClientHint)
                throws RemoteException
        {
            // Stores the new conditions so that later connectivity changes send them again,
            // records the enable time, tells native code with vTriggerByUser passed through, then
            // posts the location-manager check. Unlike LoadConfig, this does not clear fields when
            // push is off or a value is empty, and it writes nothing to preferences.
            mGateway = vGateway;
            mUsername = vUsername;
            mPassword = vPassword;
            mAppId = vAppId;
            mClientHint = vClientHint;
            mPushEnabled = vPushEnabled;
            updateServiceEnableTime(mPushEnabled);
            long r = nativeOnPushCondChanged( Cat110NotifyService.this,
                    vTriggerByUser, vPushEnabled, (int)getNetworkType(), 
                    vGateway, getNetworkProxy(), vUsername, vPassword, vAppId, vClientHint, android.os.Build.MODEL, android.os.Build.VERSION.RELEASE, getVersionName());

            postCreateOrDestroyLocationManager();

            return r;
        }

        @Override
        public long pushHomeTriggerChanged(String vHomeTrigger)
                throws RemoteException {
            // Same flow for the home trigger: store it, tell native code, then check the location
            // manager again, since an empty trigger stops it.
            mHomeTrigger = vHomeTrigger;
            long r = nativeOnHomeTriggerChanged(Cat110NotifyService.this, vHomeTrigger);

            postCreateOrDestroyLocationManager();

            return r;
        }

        @Override
        public long pushAllRead()
                throws RemoteException
        {
            // 取消通知栏的通知
            NotificationManager myNotiManager =
                                (NotificationManager)
                                    getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancels only notification id 1; notifications posted under other ids stay.
            myNotiManager.cancel(1);

            // 停止类型响声
            mute();

            // Looping sound has already stopped by this point; native code then marks everything
            // read, and its result goes back to the caller.
            return nativeOnPushAllRead(Cat110NotifyService.this);
        }

        @Override
        public String pushThreadDbQuery(String path, String sql) throws RemoteException
        {
            return "";
        }

        @Override
        public String pushGetHomeEventRecords() throws RemoteException
        {
            return getHomeEventRecords();
        }

        @Override
        public String pushGetHomeEventTaggeds() throws RemoteException
        {
            return getHomeEventTaggeds();
        }

        @Override
        public String pushGetHomeEventScanResults() throws RemoteException
        {
            return getHomeEventScanResults();
        }

        @Override
        public long pushGetHomeEventStatus() throws RemoteException
        {
            return getHomeEventStatus();
        }

        @Override
        public long pushGetServiceElapsedSeconds()
                throws RemoteException
        {
            // Whole seconds since push was first enabled, for example 125400 ms gives 125; returns
            // 0 before push has ever been enabled.
            if (mElapsedTimeWhenServiceEnabled <= 0)
                return 0;

            return (SystemClock.elapsedRealtime()-mElapsedTimeWhenServiceEnabled) / 1000;
        }

        @Override
        public void activeMe()
        {
            try
            {
                // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a service
                // context; the MAIN action and LAUNCHER category make it match a launcher tap.
                // Failures are ignored.
                Intent intent = new Intent(Cat110NotifyService.this, Cat110Activity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                Cat110NotifyService.this.startActivity(intent);
            }
            catch (Exception e)
            {
            }
        }

        @Override
        public void mute()
        {
            stopSound();
        }

        @Override
        public void unregisterCallback(ICat110Activity cb)
        {
            // Null callbacks are ignored. RemoteCallbackList keys entries by binder, keeps one
            // entry when the same binder registers twice, and drops the entries of clients whose
            // process dies.
            if (cb != null) mCallbacks.unregister(cb);
        }

        @Override
        public void registerCallback(ICat110Activity cb)
        {
            if (cb != null) mCallbacks.register(cb);
        }
    }
    
    /**
     * Shared by every stub returned from onBind, and read by the three tellActivity methods.
     */
    private RemoteCallbackList<ICat110Activity> mCallbacks
    = new RemoteCallbackList<ICat110Activity>();

    /**
     * Order matters here: preferences are loaded before nativeOnInit and the location-manager
     * check, the threads start after native init, and only then are the current conditions sent.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void onCreate()
    {
        // 初始化错误上报
        ExceptionReporter.register(this);

        // The exception reporter is registered before super.onCreate. Foreground mode is then
        // requested only on API levels 5 through 17, using a blank notification with id -1213.
        super.onCreate();

        // 在旧版本系统上将服务设为前台运行
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR
             && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 )
        {
            {
                // 使用兼容2.2调用startForeground()
                startForeground(-1213,
                                     new Notification());
            }
        }

        // 初始化网络变化监听
        if (mNetworkStateReceiver != null)
        {
            // The receiver stays registered until onDestroy unregisters it.
            IntentFilter filter = new IntentFilter();
            if (filter != null)
            {
                filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                registerReceiver(mNetworkStateReceiver, filter);
            }
        }

        LoadConfig();

        // Runs native init only if it has not run since the last nativeOnQuit.
        if (!mInited)
        {
            nativeOnInit(this);
            mInited = true;
        }

        checkCreateOrDestroyLocationManager();

        // 启动处理线程和脉冲线程
        try
        {
            // The pulse thread is started and not kept; only the main worker thread is stored for
            // the join in onDestroy. Both receive mHandler.
            new Thread(new Cat110NotifyServicePulseThread(mHandler)).start();
            mThread = new Thread
                    (
                            new Cat110NotifyServiceThread(
                                    mHandler,
                                    getFilesDir().getAbsolutePath() + "/"
                            )
                    );
            mThread.start();
        }
        catch (Exception e)
        {
            // nothing to do.
        }

        // 发送最新的配置数据
        nativeOnConnectedBssidChanged(this, getConnectedWifiBssid());
        // Sends BSSID, push conditions and home trigger after the threads have started, matching
        // the connectivity receiver's order.
        updateServiceEnableTime(mPushEnabled);
        nativeOnPushCondChanged(this, 0, mPushEnabled, (int)getNetworkType(), mGateway, getNetworkProxy(), mUsername, mPassword, mAppId, mClientHint, android.os.Build.MODEL, android.os.Build.VERSION.RELEASE, getVersionName());
        nativeOnHomeTriggerChanged(this, mHomeTrigger);
    }

    @Override
    public void onDestroy()
    {
        // 关闭网络变化监听
        if (mNetworkStateReceiver != null)
        {
            // unregisterReceiver throws for a receiver that is not registered, so the field is set
            // to null after the first time.
            unregisterReceiver(mNetworkStateReceiver);
            mNetworkStateReceiver = null;
        }

        if (mInited)
        {
            // nativeOnQuit runs before the join below, which blocks the calling thread until the
            // worker thread's run returns.
            nativeOnQuit(this);
            mInited = false;
        }

        {
            if (mThread != null)
            {
                try
                {
                    mThread.join();
                }
                catch (InterruptedException e)
                {

                }
                finally
                {
                    mThread = null;
                }
            }
        }

        super.onDestroy();
    }
    
    @Override
    public void onStart(Intent intent, int startId)
    {
        // Stops any sound. Then, if the push_enabled preference parses to 1, sets an alarm 120 s
        // ahead that starts this service again with the same intent, so each start arms the next.
        // It reads the raw preference rather than mPushEnabled, so missing credentials do not stop
        // the alarm. A missing or non-numeric value counts as off, and a null intent arms nothing.
        super.onStart(intent, startId);
        stopSound();

        SharedPreferences settings = getSharedPreferences("settings", 0);
        String pushEnabledString = settings.getString("push_enabled", "");
        int EnablePush = 0;
        try
        {
            EnablePush = Integer.parseInt(pushEnabledString);
        }
        catch(Throwable e)
        {

        }

        if ( 1 == EnablePush
            && intent != null )
        {
            // With flags 0 the PendingIntent matches the previous one, so setting the alarm
            // replaces any pending alarm instead of adding another.
            PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, 0);
            if (pendingIntent != null)
            {
                AlarmManager alarmManager = (AlarmManager) getSystemService(Service.ALARM_SERVICE);
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 120 * 1000, pendingIntent);
            }
        }
    }
    
    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new stub; all stubs share this service's fields and callback list.
        return new Cat110NotifyServiceImpl();
    }

    /**
     * Resets every condition field, then reads preferences; home_trigger and client_hint are
     * always read, and a value that does not parse stays 0. Credentials load only when
     * push_enabled is 1. If any of gateway, username, password or app id is empty, push is
     * switched off and all four are cleared, for example "1" with an empty app_id gives
     * mPushEnabled 0.
     */
    private void LoadConfig()
    {
        SharedPreferences settings = getSharedPreferences("settings", 0);
        mGateway = "";
        mUsername = "";
        mPassword = "";
        mAppId = "";
        mPushEnabled = 0;
        mHomeTrigger = "";
        mClientHint = 0;
        
        if(settings != null)
        {
            mHomeTrigger = settings.getString("home_trigger", "");
            String pushEnabledString = settings.getString("push_enabled", "");
            String clientHintString = settings.getString("client_hint", "");
            try
            {
                mPushEnabled = Integer.parseInt(pushEnabledString);
            }
            catch (Throwable e)
            {
            }

            try
            {
                mClientHint = Integer.parseInt(clientHintString);
            }
            catch (Throwable e)
            {
            }

            if (1 == mPushEnabled)
            {
                mGateway = settings.getString("gateway", "");
                mUsername = settings.getString("last_login_username", "");
                mPassword = settings.getString("last_login_password", "");
                mAppId = settings.getString("app_id", "");
                if (mGateway.length() == 0
                    || mUsername.length() == 0
                    || mPassword.length() == 0
                    || mAppId.length() == 0)
                    mPushEnabled = 0;

                if (0 == mPushEnabled)
                {
                    mGateway = "";
                    mUsername = "";
                    mPassword = "";
                    mAppId = "";
                }
            }
        }
    }
    
    private void UpdateTrafficStatsItem(String Item, String Value)
    {
        // 存储流量值  
        SharedPreferences settings = getSharedPreferences("traffic_stats_push", 0);
        SharedPreferences.Editor editor = null;
        if(settings != null)
        {
            editor = settings.edit();////获取编辑器  
            if(editor != null) 
            {
                editor.putString(Item, Value);  
                editor.commit();////提交修改  
            }
        }
    }
}
