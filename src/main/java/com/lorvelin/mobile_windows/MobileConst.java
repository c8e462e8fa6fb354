/*
 * Defines integer codes grouped by prefix: lifecycle actions, view notifications, OpenGL lock
 * masks, view types and real view types. Other groups cover network types, system string kinds,
 * controller types, table styles, text alignment and corner types. Most values are derived by
 * adding to the previous constant. Inserting a constant in the middle of a chain therefore
 * renumbers every later constant in that chain. The lock masks and the real view types are
 * literals instead.
 */
package com.lorvelin.mobile_windows;

public class MobileConst {
	/**
	 * Runs from 1 to 13 in steps of one: CREATE 1, START 2, RESUME 3, RESTART 4, PAUSE 5, STOP 6,
	 * DESTROY 7, and so on up to NETWORK_CHANGED 13.
	 */
	public static final int ACTION_CREATE = 1;
	public static final int ACTION_START = ACTION_CREATE + 1;
	public static final int ACTION_RESUME = ACTION_START + 1;
	public static final int ACTION_RESTART = ACTION_RESUME + 1;
	public static final int ACTION_PAUSE = ACTION_RESTART + 1;
	public static final int ACTION_STOP = ACTION_PAUSE + 1;
	public static final int ACTION_DESTROY = ACTION_STOP + 1;
	public static final int ACTION_RESIZE = ACTION_DESTROY + 1;
	public static final int ACTION_TIMER = ACTION_RESIZE + 1;
	public static final int ACTION_KEYDOWN_BACK = ACTION_TIMER + 1;
	public static final int ACTION_THREAD_START = ACTION_KEYDOWN_BACK + 1;
	public static final int ACTION_ALERT_RETURN = ACTION_THREAD_START + 1;
	public static final int ACTION_NETWORK_CHANGED = ACTION_ALERT_RETURN + 1;

	/**
	 * The motion codes are 1 to 4: DOWN 1, MOVE 2, UP 3, CANCEL 4.
	 */
	public static final int VIEW_NOTIFY_MOTION_DOWN = 1;
	public static final int VIEW_NOTIFY_MOTION_MOVE = VIEW_NOTIFY_MOTION_DOWN + 1;
	public static final int VIEW_NOTIFY_MOTION_UP = VIEW_NOTIFY_MOTION_MOVE + 1;
	public static final int VIEW_NOTIFY_MOTION_CANCEL = VIEW_NOTIFY_MOTION_UP + 1;
	/**
	 * Adds 5 instead of 1, so DESTROY is 9 and EDITCHANGED is 10; values 5 to 8 are not used here.
	 */
	public static final int VIEW_NOTIFY_DESTROY = VIEW_NOTIFY_MOTION_CANCEL + 5;
	public static final int VIEW_NOTIFY_EDITCHANGED = VIEW_NOTIFY_DESTROY + 1;
	/**
	 * Adds 27, which makes OPENGL_CONTEXT_CHANGED 37, SCROLL_BEGIN 38 and SCROLL_END 39.
	 */
	public static final int VIEW_NOTIFY_OPENGL_CONTEXT_CHANGED = VIEW_NOTIFY_EDITCHANGED + 27;
	public static final int VIEW_NOTIFY_SCROLL_BEGIN = VIEW_NOTIFY_OPENGL_CONTEXT_CHANGED + 1;
	public static final int VIEW_NOTIFY_SCROLL_END = VIEW_NOTIFY_SCROLL_BEGIN + 1;
	/**
	 * Adds 3, giving WEBPAGE_PROGRESS 42, EDITBEGIN 43 and EDITEND 44.
	 */
	public static final int VIEW_NOTIFY_WEBPAGE_PROGRESS = VIEW_NOTIFY_SCROLL_END + 3;
	public static final int VIEW_NOTIFY_EDITBEGIN = VIEW_NOTIFY_WEBPAGE_PROGRESS + 1;
	public static final int VIEW_NOTIFY_EDITEND = VIEW_NOTIFY_EDITBEGIN + 1;
	
	/**
	 * Powers of two, so flags can be combined with bitwise OR and tested with AND. For example,
	 * NEED_INIT | NEED_RENDER is 5.
	 */
	public static final int LOCK_OPENGL_CONTEXT_MASK_NEED_INIT = 1;
	public static final int LOCK_OPENGL_CONTEXT_MASK_NEED_RESIZE = 2;
	public static final int LOCK_OPENGL_CONTEXT_MASK_NEED_RENDER = 4;
	public static final int LOCK_OPENGL_CONTEXT_MASK_NEED_UNINIT = 8;

	/**
	 * LAYOUT 0 to OPENGL 3 are literals; the chain that follows continues EDITTEXT 4 and PASSWORD
	 * 5 through GESTUREIMAGE 25.
	 */
	public static final int VIEW_TYPE_LAYOUT = 0;
	public static final int VIEW_TYPE_TEXT = 1;
	public static final int VIEW_TYPE_IMAGE = 2;
	public static final int VIEW_TYPE_OPENGL = 3;
	/**
	 * Shares names with the VIEW_REALTYPE codes but not always their values. For example,
	 * VIEW_TYPE_OPENGL is 3 while VIEW_REALTYPE_OPENGL is 5, and real type 3 is the GIF view. The
	 * two sets cannot be swapped for each other.
	 */
	public static final int VIEW_TYPE_EDITTEXT = VIEW_TYPE_OPENGL + 1;
	public static final int VIEW_TYPE_PASSWORD = VIEW_TYPE_EDITTEXT + 1;
	public static final int VIEW_TYPE_BADGE = VIEW_TYPE_PASSWORD + 1;
	public static final int VIEW_TYPE_DATEPICKER = VIEW_TYPE_BADGE + 1;
	public static final int VIEW_TYPE_TIMEPICKER = VIEW_TYPE_DATEPICKER + 1;
	public static final int VIEW_TYPE_INFINITELIST = VIEW_TYPE_TIMEPICKER + 1;
	public static final int VIEW_TYPE_BLACKBUTTON = VIEW_TYPE_INFINITELIST + 1;
	public static final int VIEW_TYPE_TABBAR = VIEW_TYPE_BLACKBUTTON + 1;
	public static final int VIEW_TYPE_NAVIGATIONBAR = VIEW_TYPE_TABBAR + 1;
	public static final int VIEW_TYPE_TABLE = VIEW_TYPE_NAVIGATIONBAR + 1;
	public static final int VIEW_TYPE_REDBUTTON = VIEW_TYPE_TABLE + 1;
	public static final int VIEW_TYPE_LOADING = VIEW_TYPE_REDBUTTON + 1;
	public static final int VIEW_TYPE_TOOLBAR = VIEW_TYPE_LOADING + 1;
	public static final int VIEW_TYPE_SWITCH = VIEW_TYPE_TOOLBAR + 1;
	public static final int VIEW_TYPE_SLIDER = VIEW_TYPE_SWITCH + 1;
	public static final int VIEW_TYPE_ACTIVITYINDICATOR = VIEW_TYPE_SLIDER + 1;
	public static final int VIEW_TYPE_BUTTON = VIEW_TYPE_ACTIVITYINDICATOR + 1;
	public static final int VIEW_TYPE_SCROLL = VIEW_TYPE_BUTTON + 1;
	public static final int VIEW_TYPE_PAGECONTROL = VIEW_TYPE_SCROLL + 1;
	public static final int VIEW_TYPE_QRCODEREADER = VIEW_TYPE_PAGECONTROL + 1;
	public static final int VIEW_TYPE_SURFACE = VIEW_TYPE_QRCODEREADER + 1;
	public static final int VIEW_TYPE_GESTUREIMAGE = VIEW_TYPE_SURFACE + 1;
	/**
	 * Adds 7, so WEBPAGE is 32 and CAMERAPREVIEW is 33; 26 to 31 are unused in this chain.
	 */
	public static final int VIEW_TYPE_WEBPAGE = VIEW_TYPE_GESTUREIMAGE + 7;
	public static final int VIEW_TYPE_CAMERAPREVIEW = VIEW_TYPE_WEBPAGE + 1;
	/**
	 * Adds 2, so EDITAREA is 35, GESTUREPASSWORD 36 and IPCAMERASURFACEVIEW 37.
	 */
	public static final int VIEW_TYPE_EDITAREA = VIEW_TYPE_CAMERAPREVIEW + 2;
	public static final int VIEW_TYPE_GESTUREPASSWORD = VIEW_TYPE_EDITAREA + 1;
	public static final int VIEW_TYPE_IPCAMERASURFACEVIEW = VIEW_TYPE_GESTUREPASSWORD + 1;
	
	/**
	 * Literal values with gaps: 0 to 10 in sequence, then 16 to 25, then 32.
	 */
	public static final int VIEW_REALTYPE_ABSOLUTELAYOUT = 0;
	public static final int VIEW_REALTYPE_TEXTVIEW = 1;
	public static final int VIEW_REALTYPE_IMAGEVIEW = 2;
	public static final int VIEW_REALTYPE_GIFDECODERVIEW = 3;
	public static final int VIEW_REALTYPE_EDITTEXT = 4;
	public static final int VIEW_REALTYPE_OPENGL = 5;
	public static final int VIEW_REALTYPE_BADGE = 6;
	public static final int VIEW_REALTYPE_INFINITELIST = 7;
	public static final int VIEW_REALTYPE_ZBARREADER = 8;
	public static final int VIEW_REALTYPE_LISTVIEW = 9;
	public static final int VIEW_REALTYPE_SWITCH = 10;
	/**
	 * Jumps from SWITCH 10 to 16.
	 */
	public static final int VIEW_REALTYPE_SLIDER = 16;
	public static final int VIEW_REALTYPE_PAGECONTROL = 17;
	public static final int VIEW_REALTYPE_SCROLL = 18;
	public static final int VIEW_REALTYPE_BUTTON = 19;
	public static final int VIEW_REALTYPE_LOADING = 20;
	public static final int VIEW_REALTYPE_SURFACE = 21;
	public static final int VIEW_REALTYPE_GESTUREIMAGE = 22;
	public static final int VIEW_REALTYPE_DATEPICKER = 23;
	public static final int VIEW_REALTYPE_TIMEPICKER = 24;
	public static final int VIEW_REALTYPE_CAMERAPREVIEW = 25;
	/**
	 * Jumps from CAMERAPREVIEW 25 to 32.
	 */
	public static final int VIEW_REALTYPE_GESTURECONTENTVIEW = 32;

	/**
	 * UNKNOWN is 0, so an unset int field reads as an unknown network.
	 */
	public static final int MY_NETWORK_TYPE_UNKNOWN = 0;
	public static final int MY_NETWORK_TYPE_WIFI = 1;
	public static final int MY_NETWORK_TYPE_MOBILE = 2;
	
	/**
	 * Starts at 1: MODEL 1, VERSION 2, WIFI_MAC_ADDR 3, IMEI 4.
	 */
	public static final int SYSTEM_STRING_TYPE_MODEL = 1;
	public static final int SYSTEM_STRING_TYPE_VERSION = SYSTEM_STRING_TYPE_MODEL + 1;
	public static final int SYSTEM_STRING_TYPE_WIFI_MAC_ADDR = SYSTEM_STRING_TYPE_VERSION + 1;
	public static final int SYSTEM_STRING_TYPE_IMEI = SYSTEM_STRING_TYPE_WIFI_MAC_ADDR + 1;
	
	/**
	 * DEFAULT 0, NAVIGATION 1, TABBAR 2.
	 */
	public static final int VIEW_CONTROLLER_TYPE_DEFAULT = 0;
	public static final int VIEW_CONTROLLER_TYPE_NAVIGATION = VIEW_CONTROLLER_TYPE_DEFAULT + 1;
	public static final int VIEW_CONTROLLER_TYPE_TABBAR = VIEW_CONTROLLER_TYPE_NAVIGATION + 1;
	
	/**
	 * PLAIN 0, GROUPED 1.
	 */
	public static final int VIEW_TABLE_TYPE_PLAIN = 0;
	public static final int VIEW_TABLE_TYPE_GROUPED = VIEW_TABLE_TYPE_PLAIN + 1;
	
	/**
	 * DEFAULT 0 through SUBTITLE 3.
	 */
	public static final int VIEW_TABLE_CELL_STYLE_DEFAULT = 0;
	public static final int VIEW_TABLE_CELL_STYLE_VALUE1 = VIEW_TABLE_CELL_STYLE_DEFAULT + 1;
	public static final int VIEW_TABLE_CELL_STYLE_VALUE2 = VIEW_TABLE_CELL_STYLE_VALUE1 + 1;
	public static final int VIEW_TABLE_CELL_STYLE_SUBTITLE = VIEW_TABLE_CELL_STYLE_VALUE2 + 1;
	
	/**
	 * Starts at 1 rather than 0: NONE 1, DISCLOSURE_INDICATOR 2, DETAIL_DISCLOSURE_BUTTON 3,
	 * CHECKMARK 4. A zero value matches no accessory here.
	 */
	public static final int VIEW_TABLE_CELL_ACCESSORY_NONE = 1;
	public static final int VIEW_TABLE_CELL_ACCESSORY_DISCLOSURE_INDICATOR = VIEW_TABLE_CELL_ACCESSORY_NONE + 1;
	public static final int VIEW_TABLE_CELL_ACCESSORY_DETAIL_DISCLOSURE_BUTTON = VIEW_TABLE_CELL_ACCESSORY_DISCLOSURE_INDICATOR + 1;
	public static final int VIEW_TABLE_CELL_ACCESSORY_CHECKMARK = VIEW_TABLE_CELL_ACCESSORY_DETAIL_DISCLOSURE_BUTTON + 1;
	
	/**
	 * NONE 0, BLUE 1, GRAY 2.
	 */
	public static final int VIEW_TABLE_CELL_SELECTION_STYLE_NONE = 0;
	public static final int VIEW_TABLE_CELL_SELECTION_STYLE_BLUE = VIEW_TABLE_CELL_SELECTION_STYLE_NONE + 1;
	public static final int VIEW_TABLE_CELL_SELECTION_STYLE_GRAY = VIEW_TABLE_CELL_SELECTION_STYLE_BLUE + 1;
	
	/**
	 * LEFT 0, CENTER 1, RIGHT 2.
	 */
	public static final int VIEW_STRING_ALIGN_LEFT = 0;
	public static final int VIEW_STRING_ALIGN_CENTER = VIEW_STRING_ALIGN_LEFT + 1;
	public static final int VIEW_STRING_ALIGN_RIGHT = VIEW_STRING_ALIGN_CENTER + 1;
	
	/**
	 * SINGLE 0, TOP 1, MIDDLE 2, BOTTOM 3, NONE 4; NONE is last, not zero.
	 */
	public static final int CORNER_TYPE_SINGLE = 0;
	public static final int CORNER_TYPE_TOP = CORNER_TYPE_SINGLE + 1;
	public static final int CORNER_TYPE_MIDDLE = CORNER_TYPE_TOP + 1;
	public static final int CORNER_TYPE_BOTTOM = CORNER_TYPE_MIDDLE + 1;
	public static final int CORNER_TYPE_NONE = CORNER_TYPE_BOTTOM + 1;
}
