/*
 * Bridges an Android activity to a native SDK. Public methods check or queue their arguments, call
 * a native method, and get results back through private java* methods that native code invokes.
 * For request-style operations, a native return of 1 means the request went out, and a later java*
 * callback clears that operation's busy flag and calls the listener stored for it. Any other
 * return clears the flag and reports RESULT_TIMEOUT_OR_FAILED at once. Message queries, device
 * commands, bind deletions and config updates are queued and sent one at a time; the other
 * listener-based operations reject a second call made while the first is pending. Native code also
 * streams lists through begin, append and end callbacks that rebuild the message, share, config
 * and device data the getters read.
 */
package com.lorvelin.cat110appsdk;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lorvelin.cat110.Cat110Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/*
JAVA CORE FUNC LIST
- cat110SDKActivity.setEventListener()
- cat110SDKActivity.login()
- cat110SDKActivity.quit()
- cat110SDKActivity.queryMsgList()
- cat110SDKActivity.markMsgsAsRead()
- cat110SDKActivity.deleteMsgs()
- cat110SDKActivity.getConfigCount()
- cat110SDKActivity.getConfigItem()
- cat110SDKActivity.updateConfig()
- cat110SDKActivity.findConfigValue()
- cat110SDKActivity.getDeviceCount()
- cat110SDKActivity.getDeviceItem()
- cat110SDKActivity.deleteBind()
- cat110SDKActivity.startBind()
- cat110SDKActivity.stopBind()
- cat110SDKActivity.sendCommandToDevice()
- cat110SDKActivity.queryDeviceShareList()
- cat110SDKActivity.sendShareInvitation()
- cat110SDKActivity.appendShareInvitation()
- cat110SDKActivity.sendAccountRegister()
- cat110SDKActivity.submitAccountRegister()
*/

public class Cat110SDKActivity extends Cat110Activity {
	/**
	 * Log tag used by the bind-deletion, config-list and device-list callbacks; the other paths
	 * here do not log.
	 */
	final static private String TAG = "cat110sdk";
	//=================================================
	//JAVA CORE FUNC
	//=================================================
	//native
	//1.cat110SDKActivity.setEventListener()
	public interface OnEventListener {
		/**
		 * Native events reach these methods only through the private java* forwarders below. While
		 * no listener is set, each forwarder drops the event rather than storing it for later.
		 */
		public void onConnectionStatusChanged(final int status, final String reason, final int refuseReason, final long flag);
		public void onRefreshDeviceList();
		public void onRefreshConfigList();
		public void onRefreshMsgList();
		public void onRefreshConfigItem(long pid, String configName);
		public void onRefreshMsgCount();
		public void onRefreshLoginName(String loginName);
		public void onInitComplete();
		public void onLocalDataPrepared();
		public void onQuit();
	}
	/**
	 * Holds one listener only. A later setEventListener call replaces the earlier one, and passing
	 * null stops all event delivery.
	 */
	private OnEventListener eventListener = null;
	public void setEventListener(OnEventListener listener) {
		this.eventListener = listener;
	}
	/**
	 * Every forwarder follows the same pattern: return if no listener is set, otherwise pass the
	 * arguments through unchanged. Events that arrive before setEventListener are lost.
	 */
	private void javaOnConnectionStatusChanged(int status, String reason, int refuseReason, long flag) {//called from native
		if(eventListener == null) return;
		eventListener.onConnectionStatusChanged(status, reason, refuseReason, flag);
	}
	private void javaOnRefreshLoginName(String loginName) {//called from native
		if(eventListener == null) return;
		eventListener.onRefreshLoginName(loginName);
	}
	private void javaOnRefreshDeviceList() {//called from native
		if(eventListener == null) return;
		eventListener.onRefreshDeviceList();
	}
	private void javaOnRefreshMsgList() {//called from native
		if(eventListener == null) return;
		eventListener.onRefreshMsgList();
	}
	private void javaOnRefreshConfigList() {//called from native
		if(eventListener == null) return;
		eventListener.onRefreshConfigList();
	}
	private void javaOnRefreshMsgCount() {//called from native
		if(eventListener == null) return;
		eventListener.onRefreshMsgCount();
	}
	private void javaOnRefreshConfigItem(long pid, String configName) {//called from native
		if(eventListener == null) return;
		eventListener.onRefreshConfigItem(pid, configName);
	}
	private void javaOnInitComplete() {//called from native
		if(eventListener == null) return;
		eventListener.onInitComplete();
	}
	private void javaOnLocalDataPrepared() {//called from native
		if(eventListener == null) return;
		eventListener.onLocalDataPrepared();
	}
	private void javaOnQuit() {//called from native
		if(eventListener == null) return;
		eventListener.onQuit();
	}
	/**
	 * These codes are instance fields, not static, so callers read them through an activity
	 * object.
	 */
	public final int CONNECTION_STATUS_LOGIN_SUCCESS = 1;
	public final int CONNECTION_STATUS_LOGIN_ERRPASS = 2;
	public final int CONNECTION_STATUS_LOGIN_REFUSE = 3;
	public final int CONNECTION_STATUS_LOGIN_TIMEOUT = 4;
	public final int CONNECTION_STATUS_DISCONNECT = 5;
	public final int CONNECTION_STATUS_FLAG_NEED_CAPTCHA = 1;
	public final int CONNECTION_STATUS_FLAG_NO_CAPTCHA = 2;
	/**
	 * These values match the captchaPhase numbering noted on the send-listener interfaces below: 1
	 * need captcha, 2 expired, 3 error.
	 */
	public final int CAPTCHA_PHASE_REQUEST = 1;
	public final int CAPTCHA_PHASE_EXPIRED = 2;
	public final int CAPTCHA_PHASE_ERROR = 3;

	//2.login(oemCert, username, password, captcha)
	//2.0 result codes
	public final int RESULT_OK = 0;
	/**
	 * This is the only code the Java side produces itself. It is passed to a listener when an
	 * operation of the same kind is already pending or when the native call does not return 1. The
	 * other results are whatever the native callbacks pass in.
	 */
	public final int RESULT_TIMEOUT_OR_FAILED = -1;
	public final int RESULT_FAILED = 1;
	public final int RESULT_NOTFOUND = 2;
	public final int RESULT_EXIST = 3;
	public final int RESULT_NOMORE = 4;
	public final int RESULT_NOSELF = 5;
	public final int RESULT_ERRCHECKCODE = 6;
	public final int RESULT_UNAUTH = 7;
	public final int RESULT_EXPIRED = 8;
	public final int RESULT_PENDING = 9;
	public final int RESULT_OFFLINE = 10;
	public final int RESULT_TIME_ERROR = 11;
	/**
	 * Returns nothing, and login takes no result listener, so this call reports no outcome to its
	 * caller.
	 */
	private native void nativeLogin(Cat110SDKActivity self, String oemCert, String username, String password, String captcha);
	/**
	 * The first three arguments must be non-null and non-empty, otherwise IllegalArgumentException
	 * is thrown before any native call. The password check reports its failure with the same
	 * message as the username check.
	 */
	public void login(final String oemCert, final String username, final String password, String captcha) throws IllegalArgumentException {
		if(oemCert==null || oemCert.equals("")) throw new IllegalArgumentException("Illegal oemCert");
		if(username==null || username.equals("")) throw new IllegalArgumentException("Illegal username");
		if(password==null || password.equals("")) throw new IllegalArgumentException("Illegal username");
		// A null captcha is replaced by an empty string, so the native layer never receives null
		// here.
		if(captcha==null) captcha = "";
		nativeLogin(this, oemCert, username, password, captcha);
	}

	//2.*.1 try last login (auto login)
	private native long nativeTryLastLogin(Cat110SDKActivity self);
	/**
	 * True from the moment tryLastLogin sends its request until javaTryLastLoginResult consumes
	 * it. It blocks duplicate requests and makes the callback ignore results nobody is waiting
	 * for.
	 */
	private boolean mLastLoginTring = false;
	private OnTryLastLoginResultListener mTryLastLoginResultListener = null;
	public interface OnTryLastLoginResultListener {
		public void onResult(int result, boolean hasTriedLastLogin);
	}
	/**
	 * The native int flag is turned into a boolean: any value above 0 gives true, while 0 or a
	 * negative value gives false. For example, 2 gives true and -1 gives false.
	 */
	private void javaTryLastLoginResult(int result, int hasTriedLastLogin) {//called from native
		if(!mLastLoginTring) return;
		mLastLoginTring = false;
		mTryLastLoginResultListener.onResult(result, hasTriedLastLogin>0?true:false);
	}
	/**
	 * Unlike most operations here, a second call while one is pending returns silently. The new
	 * listener is never called, and the first listener stays in place.
	 */
	public void tryLastLogin(final OnTryLastLoginResultListener resultListener) {
		if(mLastLoginTring) return;//async action, already sending
		mLastLoginTring = true;
		mTryLastLoginResultListener = resultListener;

		// A native return of 1 means the result comes later through javaTryLastLoginResult. Any
		// other value clears the flag and calls the listener synchronously with
		// RESULT_TIMEOUT_OR_FAILED and false.
		if(1 == nativeTryLastLogin(this)) {
			//sent, native will fire event
		}
		else {
			mLastLoginTring = false;
			resultListener.onResult(RESULT_TIMEOUT_OR_FAILED, false);
		}
	}

	//2.*.2 login as guest
	private native void nativeLoginAsGuest(Cat110SDKActivity self, String oemCert);
	/**
	 * Only oemCert is checked. An empty or null value throws before anything is sent to native
	 * code.
	 */
	public void loginAsGuest(final String oemCert) throws IllegalArgumentException {
		if(oemCert==null || oemCert.equals("")) throw new IllegalArgumentException("Illegal oemCert");
		nativeLoginAsGuest(this, oemCert);
	}

	//3.quit()
	private native void nativeQuit(Cat110SDKActivity self);
	/**
	 * Only delegates to native code. Busy flags and queues for pending operations are left
	 * untouched here.
	 */
	public void quit() {
		nativeQuit(this);
	}

	//4.queryMsgList()
	private native long nativeQueryMsgList(Cat110SDKActivity self, long fromIndex, long toIndex);
	/**
	 * Each field is copied one-to-one from the arguments native code passes to javaAppendMsgItem.
	 */
	public class MsgItem {
		public long msgId;
		public long serverTime;//server time
		public long pid;
		public long postTime;
		public String content;
		public int level;
		public long alarmId;
		public long readTime;
	}
	/**
	 * Holds one message-list request until the queue consumer sends it. Overlapping queries
	 * therefore wait their turn instead of being rejected.
	 */
	private class PendingMsgListQuery {
		long fromIndex;long toIndex;
		OnQueryMsgListResultListener resultListener;
	}
	/**
	 * True while exactly one native message query is outstanding. mQueryMsgListResultListener
	 * belongs to that query.
	 */
	private boolean mIsMsgListQuering = false;
	private OnQueryMsgListResultListener mQueryMsgListResultListener = null;
	public interface OnQueryMsgListResultListener {
		public void onResult(int count, MsgItem[] msgList);
	}
	/**
	 * Allocated fresh by the consumer for each query, with toIndex - fromIndex + 1 slots; for
	 * example, 10..19 gives 10 slots. mMsgItemIndex counts the slots filled so far and becomes the
	 * count passed to the listener.
	 */
	private MsgItem[] mMsgList = null;
	private int mMsgItemIndex = 0;
	private Queue<PendingMsgListQuery> mPendingMsgQueryQueue = new LinkedList<PendingMsgListQuery>();
	
	/**
	 * Only rewinds the write position. The array itself was already sized by
	 * consumePendingMsgListQuerys before the native call.
	 */
	private void javaBeginMsgList(){
		this.mMsgItemIndex = 0;
	}
	/**
	 * Writes into the next free slot. This relies on native code appending at most toIndex -
	 * fromIndex + 1 items; one more would throw ArrayIndexOutOfBoundsException.
	 */
	private void javaAppendMsgItem(long msgId, long serverTime, long pid, long postTime, String content, int level, long alarmId, long readTime){
		MsgItem msgItem = new MsgItem();
		msgItem.msgId = msgId;
		msgItem.serverTime = serverTime;
		msgItem.pid = pid;
		msgItem.postTime = postTime;
		msgItem.content = content;
		msgItem.level = level;
		msgItem.alarmId = alarmId;
		msgItem.readTime = readTime;
		mMsgList[mMsgItemIndex] = msgItem;
		mMsgItemIndex++;
	}
	/**
	 * The count is the number of items actually appended, which can be smaller than the array
	 * length. For example, 10 slots with 4 appends gives a count of 4 and six trailing null slots.
	 */
	private void javaEndMsgList(){
		// An end event with no query outstanding is ignored, so a stray native callback cannot
		// call a stale listener.
		if(!mIsMsgListQuering) return;
		mIsMsgListQuering = false;
		// The listener keeps this array reference. The next queued query allocates a new array
		// instead of reusing this one, so delivered results are not overwritten.
		mQueryMsgListResultListener.onResult(mMsgItemIndex, mMsgList);
		//consume pending task
		consumePendingMsgListQuerys();
	}
	/**
	 * Sends at most one request per pass. It stops as soon as one is in flight or the queue is
	 * empty. When native code refuses a request, that request fails immediately and the loop tries
	 * the next one, so a run of refusals drains the whole queue synchronously.
	 */
	private void consumePendingMsgListQuerys() {
		while(true) {
			if(mIsMsgListQuering) return;
			if(this.mPendingMsgQueryQueue.isEmpty())return;
			PendingMsgListQuery pendingItem = this.mPendingMsgQueryQueue.remove();
			//send now
			mMsgList = new MsgItem[(int)(pendingItem.toIndex-pendingItem.fromIndex+1)];
			mIsMsgListQuering = true;
			mQueryMsgListResultListener = pendingItem.resultListener;
			//send native
			if(1 == nativeQueryMsgList(this, pendingItem.fromIndex, pendingItem.toIndex)) {
				//sent, native will fire event
				return;
			}
			else {
				mIsMsgListQuering = false;
				// On failure, RESULT_TIMEOUT_OR_FAILED takes the place of the count and the list
				// is null. Listeners must check for -1 before reading the array.
				pendingItem.resultListener.onResult(RESULT_TIMEOUT_OR_FAILED, null);
				//proceed next
			}
		}
	}
	/**
	 * Always enqueues, then tries to send. If native code refuses, the listener can be called
	 * before this method returns.
	 */
	public void queryMsgList(long fromIndex, long toIndex, final OnQueryMsgListResultListener resultListener){
		PendingMsgListQuery pendingItem = new PendingMsgListQuery();
		pendingItem.fromIndex = fromIndex;
		pendingItem.toIndex = toIndex;
		pendingItem.resultListener = resultListener;
		mPendingMsgQueryQueue.add(pendingItem);
		consumePendingMsgListQuerys();
	}

	//5.markMsgsAsRead() "msgId,serverTime;"
	private native long nativeMarkMsgsAsRead(Cat110SDKActivity self, String msgIdAndServerTimeString);
	/**
	 * Identifies one message by its id and server time, the same two values MsgItem carries.
	 */
	public class MsgIdAndServerTime {
		public long msgId;
		public long serverTime;
	};
	/**
	 * Each pair becomes "msgId,serverTime;" and the pieces are joined with no separator. For
	 * example, {5,1000} and {6,1200} give "5,1000;6,1200;". An empty array gives an empty string,
	 * and a null array throws NullPointerException at .length.
	 */
	private String msgIdAndServerTimeArrayToString(MsgIdAndServerTime[] msgIdAndServerTimes) {
		List<String> listOfStrings = new ArrayList<String>();
		for(int i = 0; i < msgIdAndServerTimes.length; i++) {
			listOfStrings.add(msgIdAndServerTimes[i].msgId + "," + msgIdAndServerTimes[i].serverTime + ";");
		}
		return TextUtils.join("", listOfStrings);
	}
	public interface OnMarkMsgsAsReadResultListener {
		public void onResult(int result);
	}
	private OnMarkMsgsAsReadResultListener mMarkMsgsAsReadResultListener = null;
	/**
	 * Only one mark-as-read request can be outstanding. The flag is cleared either by the native
	 * result callback or by a refused native call.
	 */
	private boolean mMsgsAsReadMarking= false;
	/**
	 * Results that arrive while no request is pending are dropped, so the stored listener is never
	 * called twice for one request.
	 */
	private void javaMarkMsgsAsReadResult(int result) {//called from native
		if(!mMsgsAsReadMarking) return;
		mMsgsAsReadMarking = false;
		mMarkMsgsAsReadResultListener.onResult(result);
	}
	/**
	 * A concurrent call fails at once on its own listener. The earlier request and its listener
	 * are left untouched.
	 */
	public void markMsgsAsRead(MsgIdAndServerTime[] msgIdAndServerTimes, final OnMarkMsgsAsReadResultListener resultListener) {
		if(mMsgsAsReadMarking){
			resultListener.onResult(RESULT_TIMEOUT_OR_FAILED);//async action, already sending
			return;
		}
		mMsgsAsReadMarking = true;
		mMarkMsgsAsReadResultListener = resultListener;

		if(1 == nativeMarkMsgsAsRead(this, msgIdAndServerTimeArrayToString(msgIdAndServerTimes))) {
			//sent, native will fire event
		}
		else {
			mMsgsAsReadMarking= false;
			resultListener.onResult(RESULT_TIMEOUT_OR_FAILED);
		}
	}

	//6.deleteMsgs()
	private native long nativeDeleteMsgs(Cat110SDKActivity self, String msgIdAndServerTimeString);
	public interface OnDeleteMsgsResultListener {
		public void onResult(int result);
	}
	private OnDeleteMsgsResultListener mDeleteMsgsResultListener = null;
	/**
	 * Works the same way as the mark-as-read flag, but is kept separate, so a delete and a
	 * mark-as-read can be pending together.
	 */
	private boolean mMsgsDeleting = false;
	private void javaDeleteMsgsResult(int result) {//called from native
		if(!mMsgsDeleting) return;
		mMsgsDeleting = false;
		mDeleteMsgsResultListener.onResult(result);
	}
	/**
	 * Uses the same "msgId,serverTime;" serialization and the same single-request rule as
	 * markMsgsAsRead. A second call while one is pending gets RESULT_TIMEOUT_OR_FAILED right away.
	 */
	public void deleteMsgs(MsgIdAndServerTime[] msgIdAndServerTimes, final OnDeleteMsgsResultListener resultListener) {
		if(mMsgsDeleting){
			resultListener.onResult(RESULT_TIMEOUT_OR_FAILED);
			return;
		}
		mMsgsDeleting = true;
		mDeleteMsgsResultListener = resultListener;

		if(1 == nativeDeleteMsgs(this, msgIdAndServerTimeArrayToString(msgIdAndServerTimes))) {
		} else {
			mMsgsDeleting= false;
			resultListener.onResult(RESULT_TIMEOUT_OR_FAILED);
		}
	}
	//7.getUid()
	private native long nativeGetUid(Cat110SDKActivity self);
	/**
	 * This and the two readers below are synchronous. Each returns the native value directly, with
	 * no caching on the Java side.
	 */
	private long getUid() {
		return nativeGetUid(this);
	}


	//8.getUsername()
	private native String nativeGetUsername(Cat110SDKActivity self);
	private String getUsername() {
		return nativeGetUsername(this);
	}

	//9.getCaptchaUrl()
	private native String nativeGetCaptchaUrl(Cat110SDKActivity self);
	private String getCaptchaUrl() {
		return nativeGetCaptchaUrl(this);
	}

	//=================================================
	//JAVA EXTEND FUNC
	//=================================================
	//10.deviceShare async call
	//10.1 device share list
	private native long nativeQueryDeviceShareList(Cat110SDKActivity self, long pid);
	/**
	 * nativeIndex and dispName hold exactly what native code passed to javaAppendDeviceShare.
	 */
	public class ShareItem {
		public int nativeIndex;
		public String dispName;
	}
	/**
	 * Guards the single outstanding share-list query. When it is false, javaEndDeviceShareList
	 * ignores the end event.
	 */
	private boolean mIsDeviceShareListQuering = false;
	private OnQueryDeviceShareListResultListener mQueryDeviceShareListResultListener = null;
	public interface OnQueryDeviceShareListResultListener {
		public void onResult(int count, ShareItem[] shareItemList);
	}
	/**
	 * Stays null until the first begin callback. After that it is replaced with a new list at
	 * every begin, so the results of each query start empty.
	 */
	List<ShareItem> mDeviceShareList = null;
	private void javaBeginDeviceShareList() {//called from native
		mDeviceShareList = new ArrayList<ShareItem>();
	}
	/**
	 * Items that arrive before any begin callback are dropped, because the list is still null.
	 */
	private void javaAppendDeviceShare(int nativeIndex, String dispName) {//called from native
		ShareItem item = new ShareItem();
		item.nativeIndex = nativeIndex;
		item.dispName = dispName;
		if(mDeviceShareList != null) {
			mDeviceShareList.add(item);
		}
	}
	/**
	 * Relies on javaBeginDeviceShareList having run at least once, because the list is read
	 * without a null check. The listener gets a copied array, so later appends do not change it.
	 */
	private void javaEndDeviceShareList() {//called from native
		if(!mIsDeviceShareListQuering) return;//unexpected error
		mIsDeviceShareListQuering = false;
		//convert from list to array
		ShareItem[] shareItems = mDeviceShareList.toArray(new ShareItem[mDeviceShareList.size()]);
		mQueryDeviceShareListResultListener.onResult(mDeviceShareList.size(), shareItems);
	}	
	/**
	 * A second call while a query is pending gets RESULT_TIMEOUT_OR_FAILED with a null list. The
	 * pending query keeps its own listener.
	 */
	public void queryDeviceShareList(long pid, final OnQueryDeviceShareListResultListener resultListener) {
		if(mIsDeviceShareListQuering){
			resultListener.onResult(RESULT_TIMEOUT_OR_FAILED, null);//async action, already sending
			return;
		}
		mQueryDeviceShareListResultListener = resultListener;

		mIsDeviceShareListQuering= true;
		if(1 == nativeQueryDeviceShareList(this, pid)) {
			//sent, native will fire event
		}
		else {
			mIsDeviceShareListQuering= false;
			resultListener.onResult(RESULT_TIMEOUT_OR_FAILED, null);
		}
	}

	//10.2 send share invitation
	private native long nativeSendShareInvitation(Cat110SDKActivity self, String username);
	/**
	 * On local failure or rejection, queryId and durationSecs are both reported as 0. Otherwise
	 * they are whatever native code passes to javaSendShareInvitation.
	 */
	public interface OnSendShareInvitationResultListener {
		public void onResult(int result, long queryId, int durationSecs);
	}
	private boolean mIsShareInvitationSending = false;
	private OnSendShareInvitationResultListener mSendShareInvitationResultListener = null;
	private void javaSendShareInvitation(int result, long queryId, int durationSecs) {//called from native
		if(!mIsShareInvitationSending) return;//unexpected error
		mIsShareInvitationSending = false;
		mSendShareInvitationResultListener.onResult(result, queryId, durationSecs);
	}	
	/**
	 * Same single-request pattern: the flag is set before the native call and cleared by the
	 * callback or by a refused call.
	 */
	public void sendShareInvitation(String username, final OnSendShareInvitationResultListener resultListener) {
		if(mIsShareInvitationSending){
			resultListener.onResult(RESULT_TIMEOUT_OR_FAILED, 0, 0);//async action, already sending
			return;
		}
		mIsShareInvitationSending = true;
		mSendShareInvitationResultListener = resultListener;

		if(1 == nativeSendShareInvitation(this, username)) {
			//sent, native will fire event
		}
		else {
			mIsShareInvitationSending= false;
			resultListener.onResult(RESULT_TIMEOUT_OR_FAILED, 0, 0);
		}
	}	

	//10.3 append share invitation
	private native long nativeAppendShareInvitation(Cat110SDKActivity self, long pid, int nativeIndex, String toUsername, long queryId, String code);
	/**
	 * On local failure, durationSecs is reported as 0. Real values come only from
	 * javaAppendShareInvitation.
	 */
	public interface OnAppendShareInvitationResultListener {
		public void onResult(int result, int durationSecs);
	}
	private boolean mIsShareInvitationAppending = false;
	private OnAppendShareInvitationResultListener mAppendShareInvitationResultListener = null;
	private void javaAppendShareInvitation(int result, int durationSecs) {//called from native
		if(!mIsShareInvitationAppending) return;//unexpected error
		mIsShareInvitationAppending = false;
		mAppendShareInvitationResultListener.onResult(result, durationSecs);
	}
	/**
	 * All arguments go to native code unchanged, with no checks here. Only one append can be
	 * pending at a time.
	 */
	public void appendShareInvitation(long pid, int nativeIndex, String toUsername, long queryId, String code, final OnAppendShareInvitationResultListener resultListener) {
		if(mIsShareInvitationAppending){
			resultListener.onResult(RESULT_TIMEOUT_OR_FAILED, 0);//async action, already sending
			return;
		}
		mIsShareInvitationAppending = true;
		mAppendShareInvitationResultListener = resultListener;

		if(1 == nativeAppendShareInvitation(this, pid, nativeIndex, toUsername, queryId, code)) {
			//sent, native will fire event
		}
		else {
			mIsShareInvitationAppending= false;
			resultListener.onResult(RESULT_TIMEOUT_OR_FAILED, 0);
		}
	}

	//10.x account registration
	//10.x.x send account registration
	private native long nativeSendAccountRegister(Cat110SDKActivity self, String username, String captcha);
	public interface OnSendAccountRegisterResultListener {
		/**
		 * The captchaPhase argument is 0 when the failure is produced locally, a value outside the
		 * 1-3 phases listed below.
		 */
		public void onResult(int result, long queryId, int durationSecs, int captchaPhase);
		//captchaPhase: 1 need captcha, 2 captcha expired, 3 captcha error
	}
	/**
	 * Each account operation has its own flag and listener. Sending a registration, for example,
	 * does not block a password reset or a phone-number bind from running at the same time.
	 */
	private boolean mIsAccountRegisterSending = false;
	private OnSendAccountRegisterResultListener mSendAccountRegisterResultListener = null;
	private void javaSendAccountRegister(int result, long queryId, int durationSecs, int captchaPhase){//called from native
		if(!mIsAccountRegisterSending)return;//unexpected error
		mIsAccountRegisterSending = false;
		mSendAccountRegisterResultListener.onResult(result, queryId, durationSecs, captchaPhase);
	}	
	/**
	 * username and captcha are passed unchanged, including null. Unlike login, nothing here
	 * replaces a null captcha with an empty string.
	 */
	public void sendAccountRegister(String username, String captcha, final OnSendAccountRegisterResultListener resultListener){
		if(mIsAccountRegisterSending){
			resultListener.onResult(RESULT_TIMEOUT_OR_FAILED, 0, 0, 0);//async action, already sending
			return;
		}
		mIsAccountRegisterSending = true;
		mSendAccountRegisterResultListener = resultListener;

		if(1==nativeSendAccountRegister(this, username, captcha)){
			//sent, native will fire event
		}
		else{
			mIsAccountRegisterSending=false;
			resultListener.onResult(RESULT_TIMEOUT_OR_FAILED, 0, 0, 0);
		}
	}
	//10.x.y submit account register
	private native long nativeSubmitAccountRegister(Cat110SDKActivity self, String username, String password, long queryId, String code);
	public interface OnSubmitAccountRegisterResultListener {
		/**
		 * newUid is 0 when the failure is produced locally. Otherwise it is the value native code
		 * passes to javaSubmitAccountRegister.
		 */
		public void onResult(int result, long newUid);
	}
	private boolean mIsAccountRegisterSubmiting = false;
	private OnSubmitAccountRegisterResultListener mSubmitAccountRegisterResultListener = null;
	private void javaSubmitAccountRegister(int result, long newUid) {//called from native
		if(!mIsAccountRegisterSubmiting) return;//unexpected error
		mIsAccountRegisterSubmiting = false;
		mSubmitAccountRegisterResultListener.onResult(result, newUid);
	}	
	/**
	 * Follows the same single-request pattern as the send step, with its own flag, so a send and a
	 * submit can be pending at once.
	 */
	public void submitAccountRegister(String username, String password, long queryId, String code, final OnSubmitAccountRegisterResultListener resultListener){
		if(mIsAccountRegisterSubmiting){
			resultListener.onResult(RESULT_TIMEOUT_OR_FAILED, 0);//async action, already sending
			return;
		}
		mIsAccountRegisterSubmiting = true;
		mSubmitAccountRegisterResultListener = resultListener;

		if(1==nativeSubmitAccountRegister(this, username, password, queryId, code)){
		}
		else{
			mIsAccountRegisterSubmiting=false;
			resultListener.onResult(RESULT_TIMEOUT_OR_FAILED, 0);
		}
	}

	//10.x retrieve password (findpass)
	//10.x.x send findpass
	private native long nativeSendFindpass(Cat110SDKActivity self, String username, String captcha);
	public interface OnSendFindpassResultListener {
		public void onResult(int result, long queryId, int durationSecs, int captchaPhase);
		//captchaPhase: 1 need captcha, 2 captcha expired, 3 captcha error
	}
	/**
	 * Flag and listener for the reset-request step. The callback clears the flag before calling
	 * the listener, so the listener can start a new request right away.
	 */
	private boolean mIsFindpassSending = false;
	private OnSendFindpassResultListener mSendFindpassResultListener = null;
	private void javaSendFindpass(int result, long queryId, int durationSecs, int captchaPhase) {//called from native
		if(!mIsFindpassSending) return;//unexpected error
		mIsFindpassSending = false;
		mSendFindpassResultListener.onResult(result, queryId, durationSecs, captchaPhase);
	}	
	/**
	 * A concurrent call gets RESULT_TIMEOUT_OR_FAILED with queryId, durationSecs and captchaPhase
	 * all 0.
	 */
	public void sendFindpass(String username, String captcha, final OnSendFindpassResultListener resultListener){
		if(mIsFindpassSending){
			resultListener.onResult(RESULT_TIMEOUT_OR_FAILED, 0, 0, 0);//async action, already sending
			return;
		}
		mIsFindpassSending = true;
		mSendFindpassResultListener = resultListener;

		if(1==nativeSendFindpass(this, username, captcha)){
			//sent, native will fire event
		}
		else{
			mIsFindpassSending=false;
			resultListener.onResult(RESULT_TIMEOUT_OR_FAILED, 0, 0, 0);
		}
	}
	//10.x.y submit findpass
	private native long nativeSubmitFindpass(Cat110SDKActivity self, String username, String password, long queryId, String code);
	public interface OnSubmitFindpassResultListener {
		public void onResult(int result);
	}
	private boolean mIsFindpassSubmiting = false;
	private OnSubmitFindpassResultListener mSubmitFindpassResultListener = null;
	private void javaSubmitFindpass(int result) {//called from native
		if(!mIsFindpassSubmiting) return;//unexpected error
		mIsFindpassSubmiting = false;
		mSubmitFindpassResultListener.onResult(result);
	}	
	/**
	 * The submit step has its own flag. A pending sendFindpass does not block it, and this method
	 * does not check that a send happened first.
	 */
	public void submitFindpass(String username, String password, long queryId, String code, final OnSubmitFindpassResultListener resultListener){
		if(mIsFindpassSubmiting){
			resultListener.onResult(RESULT_TIMEOUT_OR_FAILED);//async action, already sending
			return;
		}
		mIsFindpassSubmiting = true;
		mSubmitFindpassResultListener = resultListener;

		if(1==nativeSubmitFindpass(this, username, password, queryId, code)){
		}
		else{
			mIsFindpassSubmiting=false;
			resultListener.onResult(RESULT_TIMEOUT_OR_FAILED);
		}
	}

	//10.x modify password
	private native long nativeModifyPassword(Cat110SDKActivity self, String oldPassword, String newPassword);
	public interface OnModifyPasswordResultListener {
		public void onResult(int result);
	}
	private boolean mIsPasswordModifying = false;
	private OnModifyPasswordResultListener mModifyPasswordResultListener = null;
	private void javaModifyPassword(int result) {//called from native
		if(!mIsPasswordModifying) return;//unexpected error
		mIsPasswordModifying = false;
		mModifyPasswordResultListener.onResult(result);
	}	
	/**
	 * Both passwords go to native code unchanged, with no check for null or empty.
	 */
	public void modifyPassword(String oldPassword, String newPassword, final OnModifyPasswordResultListener resultListener){
		if(mIsPasswordModifying){
			resultListener.onResult(RESULT_TIMEOUT_OR_FAILED);//async action, already sending
			return;
		}
		mIsPasswordModifying = true;
		mModifyPasswordResultListener = resultListener;

		if(1==nativeModifyPassword(this, oldPassword, newPassword)){
		}
		else{
			mIsPasswordModifying=false;
			resultListener.onResult(RESULT_TIMEOUT_OR_FAILED);
		}
	}

	//10.x verify mobile
	//10.x.x send verify mobile
	private native long nativeSendVerifymobile(Cat110SDKActivity self, String username, String captcha);
	public interface OnSendVerifymobileResultListener {
		public void onResult(int result, long queryId, int durationSecs, int captchaPhase);
		//captchaPhase: 1 need captcha, 2 captcha expired, 3 captcha error
	}
	private boolean mIsVerifymobileSending = false;
	private OnSendVerifymobileResultListener mSendVerifymobileResultListener = null;
	private void javaSendVerifymobile(int result, long queryId, int durationSecs, int captchaPhase) {//called from native
		if(!mIsVerifymobileSending) return;//unexpected error
		mIsVerifymobileSending = false;
		mSendVerifymobileResultListener.onResult(result, queryId, durationSecs, captchaPhase);
	}	
	/**
	 * Same pattern as sendFindpass: when the call is rejected or refused, the listener gets -1 and
	 * three zeros.
	 */
	public void sendVerifymobile(String username, String captcha, final OnSendVerifymobileResultListener resultListener){
		if(mIsVerifymobileSending){
			resultListener.onResult(RESULT_TIMEOUT_OR_FAILED, 0, 0, 0);//async action, already sending
			return;
		}
		mIsVerifymobileSending = true;
		mSendVerifymobileResultListener = resultListener;

		if(1==nativeSendVerifymobile(this, username, captcha)){
			//sent, native will fire event
		}
		else{
			mIsVerifymobileSending=false;
			resultListener.onResult(RESULT_TIMEOUT_OR_FAILED, 0, 0, 0);
		}
	}
	//10.x.y submit verify mobile
	private native long nativeSubmitVerifymobile(Cat110SDKActivity self, String username, long queryId, String code);
	public interface OnSubmitVerifymobileResultListener {
		public void onResult(int result);
	}
	private boolean mIsVerifymobileSubmiting = false;
	private OnSubmitVerifymobileResultListener mSubmitVerifymobileResultListener = null;
	private void javaSubmitVerifymobile(int result) {//called from native
		if(!mIsVerifymobileSubmiting) return;//unexpected error
		mIsVerifymobileSubmiting = false;
		mSubmitVerifymobileResultListener.onResult(result);
	}	
	/**
	 * This submit step takes no password, only username, queryId and code. It is blocked only
	 * while another verify-mobile submit is pending.
	 */
	public void submitVerifymobile(String username, long queryId, String code, final OnSubmitVerifymobileResultListener resultListener){
		if(mIsVerifymobileSubmiting){
			resultListener.onResult(RESULT_TIMEOUT_OR_FAILED);//async action, already sending
			return;
		}
		mIsVerifymobileSubmiting = true;
		mSubmitVerifymobileResultListener = resultListener;

		if(1==nativeSubmitVerifymobile(this, username, queryId, code)){
		}
		else{
			mIsVerifymobileSubmiting=false;
			resultListener.onResult(RESULT_TIMEOUT_OR_FAILED);
		}
	}

	//10.x phone number bind
	//10.x.x send phone number bind
	private native long nativeSendPhoneNumBind(Cat110SDKActivity self, String username, String captcha);
	public interface OnSendPhoneNumBindResultListener {
		public void onResult(int result, long queryId, int durationSecs, int captchaPhase);
		//captchaPhase: 1 need captcha, 2 captcha expired, 3 captcha error
	}
	private boolean mIsPhoneNumBindSending = false;
	private OnSendPhoneNumBindResultListener mSendPhoneNumBindResultListener = null;
	private void javaSendPhoneNumBind(int result, long queryId, int durationSecs, int captchaPhase) {//called from native
		if(!mIsPhoneNumBindSending) return;//unexpected error
		mIsPhoneNumBindSending = false;
		mSendPhoneNumBindResultListener.onResult(result, queryId, durationSecs, captchaPhase);
	}	
	/**
	 * Uses its own flag, so it can run alongside the verify-mobile and findpass steps.
	 */
	public void sendPhoneNumBind(String username, String captcha, final OnSendPhoneNumBindResultListener resultListener){
		if(mIsPhoneNumBindSending){
			resultListener.onResult(RESULT_TIMEOUT_OR_FAILED, 0, 0, 0);//async action, already sending
			return;
		}
		mIsPhoneNumBindSending = true;
		mSendPhoneNumBindResultListener = resultListener;

		if(1==nativeSendPhoneNumBind(this, username, captcha)){
			//sent, native will fire event
		}
		else{
			mIsPhoneNumBindSending=false;
			resultListener.onResult(RESULT_TIMEOUT_OR_FAILED, 0, 0, 0);
		}
	}
	//10.x.y submit phone
	private native long nativeSubmitPhoneNumBind(Cat110SDKActivity self, String username, long queryId, String code);
	public interface OnSubmitPhoneNumBindResultListener {
		public void onResult(int result);
	}
	private boolean mIsPhoneNumBindSubmiting = false;
	private OnSubmitPhoneNumBindResultListener mSubmitPhoneNumBindResultListener = null;
	private void javaSubmitPhoneNumBind(int result) {//called from native
		if(!mIsPhoneNumBindSubmiting) return;//unexpected error
		mIsPhoneNumBindSubmiting = false;
		mSubmitPhoneNumBindResultListener.onResult(result);
	}	
	/**
	 * A second submit while one is pending fails at once. The listener of the earlier submit still
	 * receives the native result.
	 */
	public void submitPhoneNumBind(String username, long queryId, String code, final OnSubmitPhoneNumBindResultListener resultListener){
		if(mIsPhoneNumBindSubmiting){
			resultListener.onResult(RESULT_TIMEOUT_OR_FAILED);//async action, already sending
			return;
		}
		mIsPhoneNumBindSubmiting = true;
		mSubmitPhoneNumBindResultListener = resultListener;

		if(1==nativeSubmitPhoneNumBind(this, username, queryId, code)){
		}
		else{
			mIsPhoneNumBindSubmiting=false;
			resultListener.onResult(RESULT_TIMEOUT_OR_FAILED);
		}
	}

	//11.sendCommandToDevice()
	private native long nativeSendCommandToDevice(Cat110SDKActivity self, long pid, int nativeIndex, String commandName, String commandValue);
	/**
	 * Captures every argument of one sendCommandToDevice call, so queued commands are sent later
	 * in the order they were added.
	 */
	private class PendingCommand {
		long pid;
		int nativeIndex;
		String commandName;
		String commandValue;
		OnSendCommandToDeviceResultListener resultListener;
	}
	public interface OnSendCommandToDeviceResultListener {
		public void onResult(int result);
	}
	/**
	 * FIFO queue of commands waiting for the one in flight to finish.
	 */
	private Queue<PendingCommand> mPendingCommandQueue = new LinkedList<PendingCommand>();
	private boolean mIsCommandSending = false;
	private OnSendCommandToDeviceResultListener mSendCommandResultListener = null;
	/**
	 * The listener is called before the queue is drained. If that listener queues another command,
	 * consumePendingCommands sends the next one in order.
	 */
	private void javaSendCommandToDeviceResult(int result) {
		if(!mIsCommandSending) return;
		mIsCommandSending = false;
		mSendCommandResultListener.onResult(result);

		//consume pending task
		consumePendingCommands();
	}
	/**
	 * Sends the head of the queue and returns once native code accepts it. A refused command is
	 * reported with RESULT_TIMEOUT_OR_FAILED and the loop moves on to the next one.
	 */
	private void consumePendingCommands() {
		while(true) {
			if(mIsCommandSending) return;
			if(this.mPendingCommandQueue.isEmpty()) return;
			PendingCommand pendingItem = this.mPendingCommandQueue.remove();
			//send now
			mIsCommandSending = true;
			mSendCommandResultListener = pendingItem.resultListener;
			//send native
			if(1 == nativeSendCommandToDevice(this, pendingItem.pid, pendingItem.nativeIndex, pendingItem.commandName, pendingItem.commandValue)) {
				//sent, native will fire event
				return;
			}
			mIsCommandSending = false;
			pendingItem.resultListener.onResult(RESULT_TIMEOUT_OR_FAILED);
			//proceed next
		}
	}
	/**
	 * Always enqueues, so concurrent commands wait their turn instead of being rejected. The
	 * listener can run before this returns if native code refuses the command.
	 */
	public void sendCommandToDevice(long pid, int nativeIndex, String commandName, String commandValue, final OnSendCommandToDeviceResultListener resultListener) {
		PendingCommand pendingItem = new PendingCommand();
		pendingItem.pid = pid;
		pendingItem.nativeIndex = nativeIndex;
		pendingItem.commandName = commandName;
		pendingItem.commandValue = commandValue;
		pendingItem.resultListener = resultListener;
		mPendingCommandQueue.add(pendingItem);
		consumePendingCommands();
	}

	//12.bind device
	//12.1 startBind
	public interface OnBindStatusListener {
		/**
		 * Countdown and router-connected events leave the binding state as it is, so they can be
		 * forwarded any number of times. onBindResult ends the bind.
		 */
		public void onCountdown(int remainingSeconds);
		public void onDeviceConnectedWithRouter();
		public void onBindResult(int result);
	}
	private native long nativeStartBind(Cat110SDKActivity self, String ssid, String password);
	/**
	 * True from a bind that native code accepted until javaBindResult or stopBind. While it is
	 * false, all three bind callbacks are ignored.
	 */
	private boolean mIsBinding = false;
	private OnBindStatusListener mBindStatusListener = null;

	/**
	 * Progress only: the binding flag stays set and the listener is kept.
	 */
	private void javaBindCountdown(int remainSeconds) {
		if(!mIsBinding) return;
		
		mBindStatusListener.onCountdown(remainSeconds);
	}
	private void javaDeviceConnectedWithRouter() {
		if(!mIsBinding) return;
		
		mBindStatusListener.onDeviceConnectedWithRouter();
	}
	/**
	 * The only callback that ends a bind. It clears the flag before notifying, so the listener can
	 * start a new bind from onBindResult.
	 */
	private void javaBindResult(int result) {
		if(!mIsBinding) return;
		mIsBinding = false;
		mBindStatusListener.onBindResult(result);
	}

	/**
	 * If a bind is already running, the new listener gets RESULT_TIMEOUT_OR_FAILED through
	 * onBindResult and the running bind keeps its listener. A refused native start is reported the
	 * same way.
	 */
	public void startBind(String ssid, String password, final OnBindStatusListener statusListener) {
		if(!mIsBinding) {
			mIsBinding = true;
			mBindStatusListener = statusListener;

			if(1 == nativeStartBind(this, ssid, password)) {
				//success, native will fire event
				return;
			}
			
			mIsBinding = false;
		}

		statusListener.onBindResult(RESULT_TIMEOUT_OR_FAILED);
	}

	//12.2 stopBind
	private native void nativeStopBind(Cat110SDKActivity self);
	/**
	 * Clears the flag after the native stop. Any bind events native code sends afterwards are then
	 * dropped, and onBindResult is never called for the stopped bind.
	 */
	public void stopBind() {//do not fire any event
		if(!mIsBinding) return;
		nativeStopBind(this);
		mIsBinding = false;
	}

	//13.deleteBind
	private native long nativeDeleteBind(Cat110SDKActivity self, long pid, int nativeIndex);
	/**
	 * Queued delete request. Its fields are package-private even though the class is public.
	 */
	public class PendingBindDelete {
		long pid;
		int nativeIndex;
		OnSimpleResultListener resultListener;
	}
	private OnSimpleResultListener mDeleteBindResultListener = null;
	private boolean mIsBindDeleting = false;
	private Queue<PendingBindDelete> mPendingBindDeleteQueue = new LinkedList<PendingBindDelete>();
	/**
	 * Logs every result, including stale ones that the flag check then drops.
	 */
	private void javaDeleteBindResult(int result) {
		Log.i(TAG, "javaDeleteBindResult");
		if(!mIsBindDeleting) return;
		mIsBindDeleting = false;
		mDeleteBindResultListener.onResult(result);
		
		consumePendingBindDeletes();
	}
	/**
	 * Same drain loop as the command queue. It stops once a delete is in flight, and refused
	 * deletes are reported at once while the loop continues.
	 */
	private void consumePendingBindDeletes() {
		while(true) {
			if(mIsBindDeleting)
				return;
			
			if(this.mPendingBindDeleteQueue.isEmpty())
				return;
			
			PendingBindDelete pendingItem = this.mPendingBindDeleteQueue.remove();
			
			mIsBindDeleting = true;
			mDeleteBindResultListener = pendingItem.resultListener;
			Log.i(TAG, "consumePendingBindDeletes enter nativeDeleteBind");
			if(1 == nativeDeleteBind(this, pendingItem.pid, pendingItem.nativeIndex)) {
				Log.i(TAG, "consumePendingBindDeletes 1 == nativeDeleteBind");
				// success, native will fire event
				return;
			}
			Log.i(TAG, "consumePendingBindDeletes enter failed");
			mIsBindDeleting = false;
			pendingItem.resultListener.onResult(RESULT_TIMEOUT_OR_FAILED);
		}
	}
	/**
	 * Always enqueues, so several deletes requested together are sent one by one in call order.
	 */
	public void deleteBind(long pid, int nativeIndex, final OnSimpleResultListener resultListener) {
		PendingBindDelete pendingItem = new PendingBindDelete();
		pendingItem.pid = pid;
		pendingItem.nativeIndex = nativeIndex;
		pendingItem.resultListener = resultListener;
		this.mPendingBindDeleteQueue.add(pendingItem);
		
		consumePendingBindDeletes();
	}
	/**
	 * Shared result shape for deleteBind and updateConfig.
	 */
	public interface OnSimpleResultListener {
		public void onResult(int result);
	}
	
	//14.config list
	private List<Config> mConfigList = new ArrayList<Config>();
	/**
	 * Maps the key pid + "'" + configName to that item's position in mConfigList. For example, pid
	 * 42 and name "mode" give "42'mode". Both collections are cleared together, so indices stay
	 * valid.
	 */
	private Map<String, Integer> mConfigMap = new HashMap<String, Integer>();
	/**
	 * Clears the list and the map together so that every stored index points into the current
	 * list.
	 */
	private void javaBeginConfigList() {//called from native
		Log.i(TAG, "javaBeginConfigList");
		mConfigList.clear();
		mConfigMap.clear();
	}
	/**
	 * Inserts or updates by key. A new key records index = size before the add, then appends. A
	 * repeated key overwrites only the value and keeps the original position, so within one batch
	 * the last value wins.
	 */
	private void javaAppendConfig(long pid, String configName, String configValue) {//called from native
		Log.i(TAG, "javaAppendConfig pid:" + pid + " configName:" + configName + " configValue:" + configValue);
		String configMapKey = pid+"'"+configName;
		Integer configIndex = mConfigMap.get(configMapKey);
		if(configIndex == null) {
			Config configItem = new Config();
			configItem.pid = pid;
			configItem.configName = configName;
			configItem.configValue = configValue;
			mConfigMap.put(configMapKey, mConfigList.size());
			mConfigList.add(configItem);
		}
		else{
			mConfigList.get(configIndex).configValue = configValue;
		}
	}
	/**
	 * Does nothing beyond logging; the list is already complete once the append callbacks have
	 * run.
	 */
	private void javaEndConfigList() {//called from native
		Log.i(TAG, "javaEndConfigList");
	}
	public class Config {
		public long pid;
		public String configName;
		public String configValue;
	}	
	/**
	 * These getters read the cache filled by the native callbacks. Valid indices run from 0 to
	 * getConfigCount() - 1; anything else throws IndexOutOfBoundsException.
	 */
	public int getConfigCount() {
		return mConfigList.size();
	}
	public Config getConfigItem(int i) {
		return mConfigList.get(i);
	}
	/**
	 * Builds the same key as javaAppendConfig. An absent pair returns an empty string, so callers
	 * cannot tell it apart from a stored empty value.
	 */
	public String findConfigValue(long pid, String configName) {
		String configMapKey = pid+"'"+configName;
		Integer configIndex = mConfigMap.get(configMapKey);
		if(configIndex == null) {
			return "";
		}
		else{
			return mConfigList.get(configIndex).configValue;
		}
	}

	//async call
	//15.update config
	private native long nativeUpdateConfig(Cat110SDKActivity self, long pid, String configName, String configValue);
	/**
	 * updateConfig never writes to mConfigList. The cached value changes only when native code
	 * sends the config list again through the append callbacks.
	 */
	private class PendingConfigUpdate {
		long pid;
		String configName;
		String configValue;
		OnSimpleResultListener resultListener;
	}
	private OnSimpleResultListener mUpdateConfigResultListener = null;
	private boolean mIsConfigUpdating = false;
	private Queue<PendingConfigUpdate> mPendingConfigUpdateQueue = new LinkedList<PendingConfigUpdate>();
	/**
	 * Notifies the listener before draining, so the next queued update starts only after this
	 * result has been handled.
	 */
	private void javaUpdateConfigResult(int result) {//called from native
		if(!mIsConfigUpdating) return;
		mIsConfigUpdating = false;
		mUpdateConfigResultListener.onResult(result);
		//consume pending task
		consumePendingConfigUpdates();
	}
	/**
	 * Sends one update at a time. A refused update is reported immediately and the loop continues
	 * with the next one.
	 */
	private void consumePendingConfigUpdates() {
		while(true) {
			if(mIsConfigUpdating) return;
			if(this.mPendingConfigUpdateQueue.isEmpty())return;
			PendingConfigUpdate pendingItem = this.mPendingConfigUpdateQueue.remove();
			//send now
			mIsConfigUpdating = true;
			mUpdateConfigResultListener = pendingItem.resultListener;
			//send native
			if(1 == nativeUpdateConfig(this, pendingItem.pid, pendingItem.configName, pendingItem.configValue)) {
				//sent, native will fire event
				return;//wait until receive result
			}
			else {
				mIsConfigUpdating = false;
				pendingItem.resultListener.onResult(RESULT_TIMEOUT_OR_FAILED);
				//proceed next
			}
		}
	}
	/**
	 * Always enqueues, so updates are applied in call order.
	 */
	public void updateConfig(long pid, String configName, String configValue, final OnSimpleResultListener resultListener){
		PendingConfigUpdate pendingItem = new PendingConfigUpdate();
		pendingItem.pid = pid;
		pendingItem.configName = configName;
		pendingItem.configValue = configValue;
		pendingItem.resultListener = resultListener;
		mPendingConfigUpdateQueue.add(pendingItem);
		consumePendingConfigUpdates();
	}

	//16.device list
	private List<Device> mDeviceList = new ArrayList<Device>();
	/**
	 * The device list is rebuilt in full on each begin, with no merging of old entries.
	 */
	private void javaBeginDeviceList() {//called from native
		Log.i(TAG, "javaBeginDeviceList");
		mDeviceList.clear();
	}
	/**
	 * Appends in the order native code reports. Unlike configs there is no key lookup, so repeated
	 * pids produce repeated entries.
	 */
	private void javaAppendDevice(long pid, int nativeIndex, int internalHardwareType, int externalProductType, int colorType) {//called from native
		Log.i(TAG, "javaAppendDevice pid:" + pid + " nativeIndex:" + nativeIndex + " internalHardwareType:" + internalHardwareType + " externalProductType:" + externalProductType + " colorType:" + colorType);
		Device deviceItem = new Device();
		deviceItem.pid = pid;
		deviceItem.nativeIndex = nativeIndex;
		deviceItem.internalHardwareType = internalHardwareType;
		deviceItem.externalProductType = externalProductType;
		deviceItem.colorType = colorType;
		mDeviceList.add(deviceItem);
	}
	private void javaEndDeviceList() {//called from native
		Log.i(TAG, "javaEndDeviceList");
	}	
	public class Device {
		public long pid;
		public int nativeIndex;//index use for all native access
		public int internalHardwareType;
		public int externalProductType;
		public int colorType;
	}
	/**
	 * Reads the cached list. getDeviceItem throws IndexOutOfBoundsException outside 0 to
	 * getDeviceCount() - 1.
	 */
	public int getDeviceCount() {
		return mDeviceList.size();
	}
	public Device getDeviceItem(int i) {
		return mDeviceList.get(i);
	}

	//=================================================
	//ANDROID LIFECYCLE
	//=================================================
    @Override
	public void onCreate(Bundle savedInstanceState) {
    	// Only when the intent carries no extras, a bundle with mobileWindowsNeedSetContentView
    	// set to false is added. It must be added before super.onCreate so the parent activity
    	// sees it. Intents that already have extras are left unchanged.
    	if(this.getIntent().getExtras() == null){
			Bundle b = new Bundle();
			b.putBoolean("mobileWindowsNeedSetContentView", false);
			this.getIntent().putExtras(b);
		}

		super.onCreate(savedInstanceState);
	}

	/**
	 * These lifecycle overrides only delegate to the parent and add no behaviour.
	 */
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}	
}
