/*
 * Downloads an app update in a background thread, reports progress in one notification and opens
 * the package installer when the file is this app's own APK. Each start intent carries the title,
 * URL and display strings. onStart either reports an identical download that is already running,
 * or stops the previous download, handles a cancel request, installs an APK already on disk, or
 * posts the notification and starts an AppUpgradeThread. That thread calls DownloadUtils.download
 * with downloadListener. The listener and the thread post results to mHandler, which shows a toast
 * and, on success, installs and stops the service. The worker thread and the callbacks share the
 * download fields and destFile.
 */
package com.lorvelin.cat110;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.net.URLEncoder;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;

public class AppUpgradeService extends Service {
	
	public class AppUpgradeServiceImpl extends IAppUpgradeService.Stub{
		
	}
	
	public static final int APP_VERSION_OLDER = 1;

	public static final int APP_VERSION_LATEST = 0;
	
	/**
	 * Every notify and cancel in this class uses this id, so each progress update replaces the
	 * same single notification.
	 */
	public static final int mNotificationId = 100;
	
	/**
	 * Values for Message.what, sent to mHandler from the download thread or the listener.
	 */
	private static final int DOWNLOAD_FAIL = -1;
	private static final int DOWNLOAD_SUCCESS = 0;
	
	private String mDownloadUrl = null;
	private String mDownloadTitle = null;
	private String mFilename = null;
	private NotificationManager mNotificationManager = null;
	private PendingIntent mPendingIntent = null;
	private Thread mDownloadThread = null;
	private HttpClient mHttpClient = null;
	private File destDir = null;
	/**
	 * Written by the download thread and read later by the listener and by mHandler to verify and
	 * install the file.
	 */
	private File destFile = null;
	// Language translation
	private String lang_app_upgrade_download_sucess;
	private String lang_app_upgrade_download_fail;
	private String lang_app_upgrade_download_already;
	private String lang_app_upgrade_download_start;
	private String lang_app_upgrade_download_downloading;
	private String lang_app_upgrade_download_complete;
	
	private NotificationCompat.Builder mNotificationCompatBuilder = null;

	@Override
	public IBinder onBind(Intent intent) {
		// Binding yields no binder; the service is only driven through start intents.
		return null;
	}
	
	private void stopLastDownload(){
		if(mDownloadThread!=null) {
			// Shutting down the connection manager makes a blocked network read fail, so the
			// thread can reach its end and join can return.
			if(mHttpClient!=null)
				mHttpClient.getConnectionManager().shutdown();
			try {
				mDownloadThread.interrupt();
				mDownloadThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mDownloadThread = null;
		}
		// The shut-down client cannot be reused, so it is dropped and onStart builds a new one.
		mHttpClient = null;
	}
	
	// Tapping the notification restarts this service with "cancel" set
	private void prepareCancel(){
		if(mNotificationCompatBuilder != null){
			Intent completingIntent = new Intent();
			completingIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			completingIntent.setClass(getApplication().getApplicationContext(), AppUpgradeService.class );
			completingIntent.putExtra("cancel", "true");
			// FLAG_UPDATE_CURRENT keeps a single pending intent for this request code and
			// refreshes its "cancel" extra. The request code is the resource id of the app_name
			// string.
			mPendingIntent  = PendingIntent.getService(this, 
					this.getResources().getIdentifier("app_name", "string", 
							this.getPackageName()), 
							completingIntent, 
							PendingIntent.FLAG_UPDATE_CURRENT);
			mNotificationCompatBuilder.setContentIntent(
					mPendingIntent);
		}	
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		String cancel;
		String _downloadTitle = intent.getStringExtra("downloadTitle");
		String _downloadUrl = intent.getStringExtra("downloadUrl");
		
		lang_app_upgrade_download_sucess = intent.getStringExtra("lang_app_upgrade_download_sucess");
		lang_app_upgrade_download_fail = intent.getStringExtra("lang_app_upgrade_download_fail");
		lang_app_upgrade_download_already = intent.getStringExtra("lang_app_upgrade_download_already");
		lang_app_upgrade_download_start = intent.getStringExtra("lang_app_upgrade_download_start");
		lang_app_upgrade_download_downloading = intent.getStringExtra("lang_app_upgrade_download_downloading");
		lang_app_upgrade_download_complete = intent.getStringExtra("lang_app_upgrade_download_complete");
		
		// A repeat request with the same title and URL while the thread is alive leaves the
		// download running and only re-posts the notification and a toast.
		if(mDownloadThread!=null && mDownloadThread.isAlive() && _downloadTitle!=null && mDownloadTitle!=null && _downloadTitle.equals(mDownloadTitle) && 
				_downloadUrl!=null && mDownloadUrl!=null && _downloadUrl.equals(mDownloadUrl) ){
			prepareCancel();
			if(mNotificationManager!=null) mNotificationManager.notify(mNotificationId, mNotificationCompatBuilder.build());
			Toast toast = Toast.makeText(getApplicationContext(), lang_app_upgrade_download_already, Toast.LENGTH_LONG);
			toast.show();
			super.onStart(intent, startId);
			return;
		}
		
		// The running download is stopped before the cancel check, so a cancel tap also ends the
		// transfer, not only the notification.
		stopLastDownload();
		
		cancel = intent.getStringExtra("cancel");
		
		Log.i("AppUpgradeService", "AppUpgradeService onStart cancel:"+cancel+" true==cancel:"+("true"==cancel)+" mDownloadTitle:"+mDownloadTitle+" mDownloadUrl:"+mDownloadUrl);
		if(cancel!=null && cancel.equals("true")) {
			((NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(mNotificationId);
			this.stopSelf();
			super.onStart(intent, startId);
			return;
		}
		
		mDownloadTitle = _downloadTitle;
		mDownloadUrl = _downloadUrl;
		
		if(mHttpClient==null){
			// The default client is built only to borrow its parameters and scheme registry for a
			// thread-safe connection manager. The retry handler allows zero retries and never
			// resends a request that was already sent.
			mHttpClient = new DefaultHttpClient(); 	        
			ClientConnectionManager mgr = mHttpClient.getConnectionManager(); 	        
			HttpParams params = mHttpClient.getParams();
			mHttpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, 
					mgr.getSchemeRegistry()), params);
			((DefaultHttpClient) mHttpClient).setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));
		}
		Log.i("AppUpgradeService", "AppUpgradeService MMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMM mHttpClient:"+mHttpClient);
        
		try{
			mFilename = mDownloadUrl.substring(mDownloadUrl.lastIndexOf('/') + 1, mDownloadUrl.length());
		}catch(Throwable t){
		}
		
		if(mFilename==null || mFilename.length()==0)
			mFilename = URLEncoder.encode(mDownloadUrl);
		
		// 如果sd卡不可用，返回
        if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
        	super.onStart(intent, startId);
            return;
        }

        // Target folder is external storage, then the app_id string resource, then "download". The
        // download thread builds the same path when destDir is still null.
        destDir = new File(Environment.getExternalStorageDirectory().getPath() + "/" + this.getString(this.getResources().getIdentifier("app_id", "string", this.getPackageName())) +"/download");
        
    	if(destDir.exists()){
    		File destFile = new File(destDir.getPath()+"/"+mFilename);
    		if(destFile.exists() && destFile.isFile()){
    			// A file left by an earlier download is installed at once if it parses as this
    			// app's package, and no download starts.
    			if(checkApkFile(destFile.getPath())){
    				install(destFile);
    				this.stopSelf();
    				super.onStart(intent, startId);
    				return;
    			}
    		}
    	}    	
        
        // notify user downloading started!
		if(mNotificationManager==null)
    		mNotificationManager = (NotificationManager) 
							this.getSystemService(Context.NOTIFICATION_SERVICE);
		
		if(mNotificationCompatBuilder==null)
			mNotificationCompatBuilder = new NotificationCompat.Builder(this);
		
    	// Ongoing keeps the notification from being swiped away. The bar starts at 0 of 100.
    	mNotificationCompatBuilder.setContentTitle(mDownloadTitle)
    		.setContentText(lang_app_upgrade_download_start)
    		.setSmallIcon(this.getResources().getIdentifier("icon", "drawable", this.getPackageName()))
    		.setOngoing(true)
    		.setProgress(100, 0, false);
    	
    	prepareCancel();
    	
    	mNotificationManager.notify(mNotificationId, mNotificationCompatBuilder.build());
    	if(mDownloadThread==null){
	    	mDownloadThread = new AppUpgradeThread();
	    	mDownloadThread.start();
    	}
    	super.onStart(intent, startId);
	}
	
	class AppUpgradeThread extends Thread {
        @Override
        public void run() {
        	// 如果sd卡不可用，返回
            if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
                return;

            if(destDir==null)
            	destDir = new File(Environment.getExternalStorageDirectory().getPath() + "/" + 
            			AppUpgradeService.this.getString(AppUpgradeService.this.getResources().getIdentifier("app_id", "string", AppUpgradeService.this.getPackageName())) +"/download");
            
            // If the folder cannot be created, the thread ends silently with no notification
            // update or toast.
            if(!destDir.exists()){
                if(!destDir.mkdirs())
                    return;
            }
            destFile = new File(destDir.getPath()+"/"+mFilename);
            
            Log.i("AppUpgradeService", "AppUpgradeService enter DownloadUtils.download");
            try {
				// Blocks until the transfer ends. Progress and completion arrive through
				// downloadListener on this thread, and the outcome is handed to mHandler.
				DownloadUtils.download(mHttpClient, mDownloadUrl, destFile, false, downloadListener);
			} catch (Exception e) {
				// Setting the progress to 0 of 0 with determinate mode removes the bar and leaves
				// only the failure text.
				mNotificationCompatBuilder.setContentText(lang_app_upgrade_download_fail)
	    		.setProgress(0, 0, false);
				mNotificationManager.notify(mNotificationId, mNotificationCompatBuilder.build());
				Message msg = mHandler.obtainMessage();
				msg.what = DOWNLOAD_FAIL;
				mHandler.sendMessage(msg);
				e.printStackTrace();
			}
			Log.i("AppUpgradeService", "AppUpgradeService leave DownloadUtils.download");
        }
    }
	
	public boolean checkApkFile(String apkFilePath) {
        boolean result = false;
        try {
            PackageManager pManager = this.getPackageManager();
            // Reads the archive without installing it. A file that cannot be parsed gives null,
            // which counts as invalid.
            PackageInfo pInfo = pManager.getPackageArchiveInfo(apkFilePath, PackageManager.GET_ACTIVITIES);
            // Only an APK whose package name equals this app's counts as valid, so a damaged or
            // foreign file is never offered for install.
            if (pInfo == null || !this.getPackageName().equals(pInfo.packageName)) {
                result = false;
            } else {
                result = true;
            }
        } catch (Exception e) {
        	e.printStackTrace();
            result = false;
        }
        return result;
    } 
	
	public void install(File apkfile){ 
		Uri uri = Uri.fromFile(apkfile); 
		Intent intent = new Intent(Intent.ACTION_VIEW); 
		// NEW_TASK is needed because the activity is started from a service context, not from an
		// activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// This MIME type makes the system open its package installer for the file.
		intent.setDataAndType(uri, "application/vnd.android.package-archive"); 
		startActivity(intent); 
	}
	
	private DownloadUtils.DownloadListener downloadListener = new DownloadUtils.DownloadListener() {
        @Override
        public void downloading(int progress) {
        	// The display string is used as a format with the percent value. For example, a format
        	// of "%d%%" with progress 42 shows "42%".
        	mNotificationCompatBuilder.setContentText(String.format(lang_app_upgrade_download_downloading, progress)).setProgress(100, progress, false);
        	mNotificationManager.notify(mNotificationId, mNotificationCompatBuilder.build());
        }

        @Override
        public void downloaded() {
        	mNotificationCompatBuilder.setContentText(lang_app_upgrade_download_complete)
        		.setProgress(0, 0, false);
        	mNotificationManager.notify(mNotificationId, mNotificationCompatBuilder.build());
        	// The downloaded file is checked again like a cached one. On success the progress
        	// notification is removed, because the install prompt replaces it.
        	if(destFile.exists() && destFile.isFile() && checkApkFile(destFile.getPath())){
        		mNotificationManager.cancel(mNotificationId);
        		Message msg = mHandler.obtainMessage();
        		msg.what = DOWNLOAD_SUCCESS;
        		mHandler.sendMessage(msg);	        		
        	}else{
        		mNotificationCompatBuilder.setContentText(lang_app_upgrade_download_fail);
	        	mNotificationManager.notify(mNotificationId, mNotificationCompatBuilder.build());
        		Message msg = mHandler.obtainMessage();
        		msg.what = DOWNLOAD_FAIL;
        		mHandler.sendMessage(msg);
        	}
        }
    };
    
    /**
     * Created during service construction on the thread that runs the service callbacks. Toasts,
     * install and stopSelf therefore run there and not on the download thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	final String msgValue;
            switch (msg.what) {
            case DOWNLOAD_FAIL:
            	msgValue = lang_app_upgrade_download_fail;
                Toast toast = Toast.makeText(getApplicationContext(), msgValue, Toast.LENGTH_LONG);
                toast.show();
                break;
            case DOWNLOAD_SUCCESS:
            	msgValue = lang_app_upgrade_download_sucess;
            	toast = Toast.makeText(getApplicationContext(), msgValue, Toast.LENGTH_LONG);
            	toast.show();
            	// destFile is the file the download thread wrote and the listener has already
            	// verified.
            	install(destFile);
            	AppUpgradeService.this.stopSelf();
                break;
            }
        }
    };
}
