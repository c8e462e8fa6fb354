/*
 * libcat110: the native half of the Cat110 client.
 *
 * SDK: one TCP connection to the Cat110 server (one message a line, fields separated by TAB). A request is the
 * native's name without "native" followed by its arguments; the server answers with event lines, each the name
 * of a java... method of Cat110SDKActivity and its arguments. A reader thread queues them and
 * nativeOnAction(ACTION_TIMER) calls them on the main thread.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#include "mobile_windows_render.h"

#define ACTION_TIMER 9
#define STATUS_LOGIN_SUCCESS 1
#define STATUS_LOGIN_TIMEOUT 4
#define CONNECT_TIMEOUT_MS 3000
#define LINE_MAX_LEN 8192

static const char *SDK_CLASS = "com/lorvelin/cat110appsdk/Cat110SDKActivity";

/* ---------- small helpers ---------- */

/* a field may not hold the separators of the protocol */
static void append_field(char *line, size_t size, const char *field)
{
	size_t n = strlen(line);
	for (; *field && n + 1 < size; field++)
		line[n++] = (*field == '\t' || *field == '\n' || *field == '\r') ? ' ' : *field;
	line[n] = 0;
}

static jobject call_object(JNIEnv *env, jobject obj, const char *name, const char *sig, ...)
{
	jclass cls = (*env)->GetObjectClass(env, obj);
	jmethodID mid = (*env)->GetMethodID(env, cls, name, sig);
	jobject r;
	va_list ap;
	(*env)->DeleteLocalRef(env, cls);
	if (mid == NULL)
		return NULL;
	va_start(ap, sig);
	r = (*env)->CallObjectMethodV(env, obj, mid, ap);
	va_end(ap);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		return NULL;
	}
	return r;
}

/* the standard UTF-8 of s (JNI's own string functions speak modified UTF-8) */
static char *dup_jstring(JNIEnv *env, jstring s)
{
	jstring charset = (*env)->NewStringUTF(env, "UTF-8");
	jbyteArray bytes = s ? call_object(env, s, "getBytes", "(Ljava/lang/String;)[B", charset) : NULL;
	jsize len = bytes ? (*env)->GetArrayLength(env, bytes) : 0;
	char *copy = malloc(len + 1);
	if (bytes)
		(*env)->GetByteArrayRegion(env, bytes, 0, len, (jbyte *) copy);
	copy[len] = 0;
	(*env)->DeleteLocalRef(env, bytes);
	(*env)->DeleteLocalRef(env, charset);
	return copy;
}

/* a Java string from standard UTF-8 */
static jstring new_string(JNIEnv *env, const char *utf8)
{
	jsize len = strlen(utf8);
	jclass cls = (*env)->FindClass(env, "java/lang/String");
	jbyteArray bytes = (*env)->NewByteArray(env, len);
	jstring charset = (*env)->NewStringUTF(env, "UTF-8"), s;
	(*env)->SetByteArrayRegion(env, bytes, 0, len, (const jbyte *) utf8);
	s = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V"), bytes, charset);
	(*env)->DeleteLocalRef(env, bytes);
	(*env)->DeleteLocalRef(env, charset);
	(*env)->DeleteLocalRef(env, cls);
	return s;
}

/* context.getFilesDir().getAbsolutePath() + "/" + name */
static void files_path(JNIEnv *env, jobject context, const char *name, char *out, size_t size)
{
	jobject dir = call_object(env, context, "getFilesDir", "()Ljava/io/File;");
	jstring path = dir ? call_object(env, dir, "getAbsolutePath", "()Ljava/lang/String;") : NULL;
	char *p = dup_jstring(env, path);
	snprintf(out, size, "%s/%s", p, name);
	free(p);
}

/* ---------- the event queue, delivered on the main thread ---------- */

typedef struct Event {
	struct Event *next;
	char line[];
} Event;

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static Event *g_head = NULL, *g_tail = NULL;

static void queue_event_locked(const char *line)
{
	Event *e = malloc(sizeof(Event) + strlen(line) + 1);
	e->next = NULL;
	strcpy(e->line, line);
	if (g_tail)
		g_tail->next = e;
	else
		g_head = e;
	g_tail = e;
}

static void clear_events_locked(void)
{
	while (g_head) {
		Event *e = g_head;
		g_head = e->next;
		free(e);
	}
	g_tail = NULL;
}

static Event *pop_event(void)
{
	Event *e;
	pthread_mutex_lock(&g_lock);
	e = g_head;
	if (e) {
		g_head = e->next;
		if (!g_head)
			g_tail = NULL;
	}
	pthread_mutex_unlock(&g_lock);
	return e;
}

/* name -> JNI signature of the Cat110SDKActivity method that an event line calls */
static const char *EVENTS[][2] = {
	{"javaOnConnectionStatusChanged", "(ILjava/lang/String;IJ)V"},
	{"javaOnRefreshLoginName", "(Ljava/lang/String;)V"},
	{"javaOnRefreshDeviceList", "()V"},
	{"javaOnRefreshMsgList", "()V"},
	{"javaOnRefreshConfigList", "()V"},
	{"javaOnRefreshMsgCount", "()V"},
	{"javaOnRefreshConfigItem", "(JLjava/lang/String;)V"},
	{"javaOnInitComplete", "()V"},
	{"javaOnLocalDataPrepared", "()V"},
	{"javaOnQuit", "()V"},
	{"javaTryLastLoginResult", "(II)V"},
	{"javaBeginMsgList", "()V"},
	{"javaAppendMsgItem", "(JJJJLjava/lang/String;IJJ)V"},
	{"javaEndMsgList", "()V"},
	{"javaMarkMsgsAsReadResult", "(I)V"},
	{"javaDeleteMsgsResult", "(I)V"},
	{"javaBeginDeviceShareList", "()V"},
	{"javaAppendDeviceShare", "(ILjava/lang/String;)V"},
	{"javaEndDeviceShareList", "()V"},
	{"javaSendShareInvitation", "(IJI)V"},
	{"javaAppendShareInvitation", "(II)V"},
	{"javaSendAccountRegister", "(IJII)V"},
	{"javaSubmitAccountRegister", "(IJ)V"},
	{"javaSendFindpass", "(IJII)V"},
	{"javaSubmitFindpass", "(I)V"},
	{"javaModifyPassword", "(I)V"},
	{"javaSendVerifymobile", "(IJII)V"},
	{"javaSubmitVerifymobile", "(I)V"},
	{"javaSendPhoneNumBind", "(IJII)V"},
	{"javaSubmitPhoneNumBind", "(I)V"},
	{"javaSendCommandToDeviceResult", "(I)V"},
	{"javaBindCountdown", "(I)V"},
	{"javaDeviceConnectedWithRouter", "()V"},
	{"javaBindResult", "(I)V"},
	{"javaDeleteBindResult", "(I)V"},
	{"javaBeginConfigList", "()V"},
	{"javaAppendConfig", "(JLjava/lang/String;Ljava/lang/String;)V"},
	{"javaEndConfigList", "()V"},
	{"javaUpdateConfigResult", "(I)V"},
	{"javaBeginDeviceList", "()V"},
	{"javaAppendDevice", "(JIIII)V"},
	{"javaEndDeviceList", "()V"},
};

/* splits line in place at TABs; returns the number of fields */
static int split_fields(char *line, char **fields, int max)
{
	int n = 0;
	fields[n++] = line;
	for (; *line && n < max; line++) {
		if (*line == '\t') {
			*line = 0;
			fields[n++] = line + 1;
		}
	}
	return n;
}

static void dispatch(JNIEnv *env, jclass cls, jobject activity, char *line)
{
	char *fields[16];
	jvalue args[16];
	jobject locals[16];
	int nfields = split_fields(line, fields, 16), nargs = 0, nlocals = 0, i;
	const char *sig = NULL, *p;
	jmethodID mid;

	for (i = 0; i < (int) (sizeof(EVENTS) / sizeof(EVENTS[0])); i++) {
		if (strcmp(EVENTS[i][0], fields[0]) == 0)
			sig = EVENTS[i][1];
	}
	if (sig == NULL)
		return; /* unknown names are ignored */

	for (p = sig + 1; *p != ')'; p++) {
		const char *value = nargs + 1 < nfields ? fields[nargs + 1] : "";
		if (*p == 'I')
			args[nargs].i = atoi(value);
		else if (*p == 'J')
			args[nargs].j = strtoll(value, NULL, 10);
		else {
			args[nargs].l = locals[nlocals++] = new_string(env, value);
			p = strchr(p, ';');
		}
		nargs++;
	}
	mid = (*env)->GetMethodID(env, cls, fields[0], sig);
	if (mid != NULL)
		(*env)->CallVoidMethodA(env, activity, mid, args);
	for (i = 0; i < nlocals; i++)
		(*env)->DeleteLocalRef(env, locals[i]);
}

/* one at a time: a listener's own call may add events, a listener's exception stops the delivery */
static void deliver_events(JNIEnv *env, jobject activity)
{
	jclass cls = (*env)->FindClass(env, SDK_CLASS);
	Event *e;
	if (cls == NULL) {
		(*env)->ExceptionClear(env);
		return;
	}
	while (!(*env)->ExceptionCheck(env) && (e = pop_event()) != NULL) {
		dispatch(env, cls, activity, e->line);
		free(e);
	}
	(*env)->DeleteLocalRef(env, cls);
}

/* ---------- the SDK connection ---------- */

static int g_sock = -1;
static int g_generation = 0;      /* bumped whenever a connection is replaced */
static int g_logged_in = 0;
static int g_quitting = 0;
static int g_trying_last = 0;     /* a try of the last login waits for its status */
static char *g_pending_login = NULL; /* "oem\tuser\tpass" of a Login waiting for its status */
static char g_last_login_path[1024] = "";
static jobject g_owner = NULL;    /* the activity that the events go to */
static pthread_mutex_t g_write_lock = PTHREAD_MUTEX_INITIALIZER;

static void save_last_login_locked(void)
{
	FILE *f;
	if (!g_pending_login || !g_last_login_path[0])
		return;
	f = fopen(g_last_login_path, "w");
	if (f) {
		fprintf(f, "%s\n", g_pending_login);
		fclose(f);
	}
}

/* what a request still waiting on a connection that ends gets: failed (RESULT_TIMEOUT_OR_FAILED), lists end empty */
static const char *FAILED[] = {
	"javaBeginMsgList", "javaEndMsgList", "javaMarkMsgsAsReadResult\t-1", "javaDeleteMsgsResult\t-1",
	"javaBeginDeviceShareList", "javaEndDeviceShareList", "javaSendShareInvitation\t-1",
	"javaAppendShareInvitation\t-1", "javaSendAccountRegister\t-1", "javaSubmitAccountRegister\t-1",
	"javaSendFindpass\t-1", "javaSubmitFindpass\t-1", "javaModifyPassword\t-1", "javaSendVerifymobile\t-1",
	"javaSubmitVerifymobile\t-1", "javaSendPhoneNumBind\t-1", "javaSubmitPhoneNumBind\t-1",
	"javaSendCommandToDeviceResult\t-1", "javaBindResult\t-1", "javaDeleteBindResult\t-1", "javaUpdateConfigResult\t-1",
};

/* the Java side ignores the answers that nobody waits for */
static void fail_waiting_locked(void)
{
	size_t i;
	for (i = 0; i < sizeof(FAILED) / sizeof(FAILED[0]); i++)
		queue_event_locked(FAILED[i]);
	if (g_trying_last) {
		g_trying_last = 0;
		queue_event_locked("javaTryLastLoginResult\t-1\t1");
	}
}

/* a status line (or one native makes itself) arrived for the current connection */
static void on_status_locked(const char *line, int status)
{
	queue_event_locked(line);
	if (status == STATUS_LOGIN_SUCCESS) {
		g_logged_in = 1;
		save_last_login_locked();
	}
	free(g_pending_login);
	g_pending_login = NULL;
	if (g_trying_last) {
		g_trying_last = 0;
		queue_event_locked(status == STATUS_LOGIN_SUCCESS ? "javaTryLastLoginResult\t0\t1" : "javaTryLastLoginResult\t1\t1");
	}
}

static void handle_line(int generation, const char *line)
{
	static const char STATUS[] = "javaOnConnectionStatusChanged\t";
	pthread_mutex_lock(&g_lock);
	if (generation == g_generation) {
		if (strncmp(line, STATUS, sizeof(STATUS) - 1) == 0)
			on_status_locked(line, atoi(line + sizeof(STATUS) - 1));
		else
			queue_event_locked(line);
	}
	pthread_mutex_unlock(&g_lock);
}

typedef void (*LineHandler)(void *context, char *line);

/* reads lines until the connection ends */
static void read_lines(int fd, LineHandler handler, void *context)
{
	char buf[LINE_MAX_LEN];
	size_t len = 0;
	ssize_t n;
	while ((n = read(fd, buf + len, sizeof(buf) - 1 - len)) > 0) {
		char *start = buf, *nl;
		len += n;
		buf[len] = 0;
		while ((nl = memchr(start, '\n', buf + len - start)) != NULL) {
			*nl = 0;
			if (nl > start && nl[-1] == '\r')
				nl[-1] = 0;
			handler(context, start);
			start = nl + 1;
		}
		len -= start - buf;
		memmove(buf, start, len);
		if (len == sizeof(buf) - 1)
			len = 0; /* a line too long is dropped */
	}
}

typedef struct {
	int fd;
	int generation;
} Reader;

static void sdk_closed(int fd, int generation)
{
	pthread_mutex_lock(&g_lock);
	if (generation == g_generation) {
		if (g_logged_in && !g_quitting)
			queue_event_locked("javaOnConnectionStatusChanged\t5\t\t0\t0");
		fail_waiting_locked();
		g_sock = -1;
		g_logged_in = 0;
	}
	pthread_mutex_unlock(&g_lock);
	close(fd);
}

static void sdk_line(void *context, char *line)
{
	handle_line(((Reader *) context)->generation, line);
}

static void *reader_thread(void *arg)
{
	Reader r = *(Reader *) arg;
	free(arg);
	read_lines(r.fd, sdk_line, &r);
	sdk_closed(r.fd, r.generation);
	return NULL;
}

static void start_reader(int fd, int generation)
{
	pthread_t tid;
	Reader *r = malloc(sizeof(Reader));
	r->fd = fd;
	r->generation = generation;
	pthread_create(&tid, NULL, reader_thread, r);
	pthread_detach(tid);
}

/* connects to "host:port" within CONNECT_TIMEOUT_MS; -1 when it cannot */
static int connect_to(const char *gateway)
{
	char host[256];
	const char *colon = strrchr(gateway, ':');
	struct addrinfo hints, *res = NULL, *ai;
	int fd = -1;
	if (colon == NULL || colon == gateway || (size_t) (colon - gateway) >= sizeof(host))
		return -1;
	memcpy(host, gateway, colon - gateway);
	host[colon - gateway] = 0;
	memset(&hints, 0, sizeof(hints));
	hints.ai_socktype = SOCK_STREAM;
	if (getaddrinfo(host, colon + 1, &hints, &res) != 0)
		return -1;
	for (ai = res; ai && fd < 0; ai = ai->ai_next) {
		struct pollfd pfd;
		int err = 0;
		socklen_t errlen = sizeof(err);
		fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
		if (fd < 0)
			continue;
		fcntl(fd, F_SETFL, O_NONBLOCK);
		if (connect(fd, ai->ai_addr, ai->ai_addrlen) != 0) {
			pfd.fd = fd;
			pfd.events = POLLOUT;
			if (errno != EINPROGRESS || poll(&pfd, 1, CONNECT_TIMEOUT_MS) != 1
					|| getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &errlen) != 0 || err != 0) {
				close(fd);
				fd = -1;
				continue;
			}
		}
		fcntl(fd, F_SETFL, 0);
	}
	freeaddrinfo(res);
	return fd;
}

static int write_line(int fd, const char *line)
{
	size_t len = strlen(line), done = 0;
	int ok = fd >= 0;
	pthread_mutex_lock(&g_write_lock);
	while (ok && done < len) {
		ssize_t n = send(fd, line + done, len - done, MSG_NOSIGNAL);
		if (n <= 0)
			ok = 0;
		else
			done += n;
	}
	if (ok)
		ok = send(fd, "\n", 1, MSG_NOSIGNAL) == 1;
	pthread_mutex_unlock(&g_write_lock);
	return ok;
}

static void set_owner(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&g_lock);
	if (g_owner == NULL || !(*env)->IsSameObject(env, g_owner, self)) {
		if (g_owner)
			(*env)->DeleteGlobalRef(env, g_owner);
		g_owner = (*env)->NewGlobalRef(env, self);
	}
	pthread_mutex_unlock(&g_lock);
}

/* SharedPreferences "settings" gateway, by default the gateway string resource */
static char *gateway_of(JNIEnv *env, jobject context)
{
	jstring name = (*env)->NewStringUTF(env, "settings");
	jstring key = (*env)->NewStringUTF(env, "gateway");
	jstring type = (*env)->NewStringUTF(env, "string");
	jobject res = call_object(env, context, "getResources", "()Landroid/content/res/Resources;");
	jstring pkg = call_object(env, context, "getPackageName", "()Ljava/lang/String;");
	jobject prefs = call_object(env, context, "getSharedPreferences", "(Ljava/lang/String;I)Landroid/content/SharedPreferences;", name, 0);
	jstring fallback = NULL, value = NULL;
	if (res && pkg) {
		jclass cls = (*env)->GetObjectClass(env, res);
		jint id = (*env)->CallIntMethod(env, res, (*env)->GetMethodID(env, cls, "getIdentifier",
				"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)I"), key, type, pkg);
		if (id != 0)
			fallback = call_object(env, res, "getString", "(I)Ljava/lang/String;", id);
	}
	if (prefs)
		value = call_object(env, prefs, "getString", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;", key, fallback);
	return dup_jstring(env, value ? value : fallback);
}

/* replaces the connection by a new one to the gateway; on failure queues the LOGIN_TIMEOUT status */
static void open_connection(JNIEnv *env, jobject self, const char *pending_login, int trying_last)
{
	char *gateway = gateway_of(env, self);
	int fd, generation;

	set_owner(env, self);
	pthread_mutex_lock(&g_lock);
	generation = ++g_generation;
	if (g_sock >= 0)
		shutdown(g_sock, SHUT_RDWR); /* its reader closes it */
	g_sock = -1;
	g_logged_in = 0;
	g_quitting = 0;
	clear_events_locked();
	fail_waiting_locked();
	free(g_pending_login);
	g_pending_login = pending_login ? strdup(pending_login) : NULL;
	g_trying_last = trying_last;
	pthread_mutex_unlock(&g_lock);
	deliver_events(env, self); /* now, before a call of the new connection could take an answer of the old */

	fd = connect_to(gateway);
	free(gateway);

	pthread_mutex_lock(&g_lock);
	if (generation == g_generation) {
		if (fd < 0) {
			on_status_locked("javaOnConnectionStatusChanged\t4\t\t0\t0", STATUS_LOGIN_TIMEOUT);
		} else {
			g_sock = fd;
			start_reader(fd, generation);
		}
	} else if (fd >= 0) {
		close(fd);
	}
	pthread_mutex_unlock(&g_lock);
}

/* "Name\targ\targ..." from the types ('s' jstring, 'j' jlong, 'i' jint) of the arguments */
static void format_request(JNIEnv *env, char *line, size_t size, const char *name, const char *types, va_list ap)
{
	snprintf(line, size, "%s", name);
	for (; *types; types++) {
		char num[32];
		strcat(line, "\t");
		if (*types == 's') {
			char *s = dup_jstring(env, va_arg(ap, jstring));
			append_field(line, size, s);
			free(s);
		} else {
			if (*types == 'j')
				snprintf(num, sizeof(num), "%lld", (long long) va_arg(ap, jlong));
			else
				snprintf(num, sizeof(num), "%d", (int) va_arg(ap, jint));
			append_field(line, size, num);
		}
	}
}

/* writes a line on the socket that lock guards; 1 when written */
static jlong write_on(int *sock, pthread_mutex_t *lock, const char *line)
{
	int fd;
	pthread_mutex_lock(lock);
	fd = *sock;
	pthread_mutex_unlock(lock);
	return write_line(fd, line) ? 1 : 0;
}

/* a request on the SDK connection; 1 when written */
static jlong send_request(JNIEnv *env, jobject self, const char *name, const char *types, ...)
{
	char line[LINE_MAX_LEN];
	va_list ap;
	set_owner(env, self);
	va_start(ap, types);
	format_request(env, line, sizeof(line), name, types, ap);
	va_end(ap);
	return write_on(&g_sock, &g_lock, line);
}

#define SDK_NATIVE(name) Java_com_lorvelin_cat110appsdk_Cat110SDKActivity_native##name
#define SDK_ARGS JNIEnv *env, jobject thiz, jobject self

static void login(JNIEnv *env, jobject self, jstring oem, jstring user, jstring pass, jstring captcha, int trying_last)
{
	char *o = dup_jstring(env, oem), *u = dup_jstring(env, user), *p = dup_jstring(env, pass);
	char pending[LINE_MAX_LEN] = "";
	append_field(pending, sizeof(pending), o);
	strcat(pending, "\t");
	append_field(pending, sizeof(pending), u);
	strcat(pending, "\t");
	append_field(pending, sizeof(pending), p);
	files_path(env, self, "cat110_last_login", g_last_login_path, sizeof(g_last_login_path));
	open_connection(env, self, pending, trying_last);
	send_request(env, self, "Login", "ssss", oem, user, pass, captcha);
	free(o);
	free(u);
	free(p);
}

JNIEXPORT void JNICALL SDK_NATIVE(Login)(SDK_ARGS, jstring oem, jstring user, jstring pass, jstring captcha)
{
	login(env, self, oem, user, pass, captcha, 0);
}

JNIEXPORT jlong JNICALL SDK_NATIVE(TryLastLogin)(SDK_ARGS)
{
	char path[1024], saved[LINE_MAX_LEN], *fields[3];
	FILE *f;
	files_path(env, self, "cat110_last_login", path, sizeof(path));
	f = fopen(path, "r");
	if (f == NULL || fgets(saved, sizeof(saved), f) == NULL || (saved[strcspn(saved, "\n")] = 0, split_fields(saved, fields, 3)) != 3) {
		if (f)
			fclose(f);
		set_owner(env, self);
		pthread_mutex_lock(&g_lock);
		queue_event_locked("javaTryLastLoginResult\t2\t0");
		pthread_mutex_unlock(&g_lock);
		return 1;
	}
	fclose(f);
	{
		jstring oem = new_string(env, fields[0]);
		jstring user = new_string(env, fields[1]);
		jstring pass = new_string(env, fields[2]);
		jstring captcha = (*env)->NewStringUTF(env, "");
		login(env, self, oem, user, pass, captcha, 1);
	}
	return 1;
}

JNIEXPORT void JNICALL SDK_NATIVE(LoginAsGuest)(SDK_ARGS, jstring oem)
{
	open_connection(env, self, NULL, 0);
	send_request(env, self, "LoginAsGuest", "s", oem);
}

JNIEXPORT void JNICALL SDK_NATIVE(Quit)(SDK_ARGS)
{
	char path[1024];
	pthread_mutex_lock(&g_lock);
	g_quitting = 1;
	pthread_mutex_unlock(&g_lock);
	files_path(env, self, "cat110_last_login", path, sizeof(path));
	unlink(path);
	send_request(env, self, "Quit", "");
}

JNIEXPORT jlong JNICALL SDK_NATIVE(QueryMsgList)(SDK_ARGS, jlong from, jlong to)
{
	return send_request(env, self, "QueryMsgList", "jj", from, to);
}

JNIEXPORT jlong JNICALL SDK_NATIVE(MarkMsgsAsRead)(SDK_ARGS, jstring ids)
{
	return send_request(env, self, "MarkMsgsAsRead", "s", ids);
}

JNIEXPORT jlong JNICALL SDK_NATIVE(DeleteMsgs)(SDK_ARGS, jstring ids)
{
	return send_request(env, self, "DeleteMsgs", "s", ids);
}

JNIEXPORT jlong JNICALL SDK_NATIVE(QueryDeviceShareList)(SDK_ARGS, jlong pid)
{
	return send_request(env, self, "QueryDeviceShareList", "j", pid);
}

JNIEXPORT jlong JNICALL SDK_NATIVE(SendShareInvitation)(SDK_ARGS, jstring user)
{
	return send_request(env, self, "SendShareInvitation", "s", user);
}

JNIEXPORT jlong JNICALL SDK_NATIVE(AppendShareInvitation)(SDK_ARGS, jlong pid, jint index, jstring to, jlong queryId, jstring code)
{
	return send_request(env, self, "AppendShareInvitation", "jisjs", pid, index, to, queryId, code);
}

JNIEXPORT jlong JNICALL SDK_NATIVE(SendAccountRegister)(SDK_ARGS, jstring user, jstring captcha)
{
	return send_request(env, self, "SendAccountRegister", "ss", user, captcha);
}

JNIEXPORT jlong JNICALL SDK_NATIVE(SubmitAccountRegister)(SDK_ARGS, jstring user, jstring pass, jlong queryId, jstring code)
{
	return send_request(env, self, "SubmitAccountRegister", "ssjs", user, pass, queryId, code);
}

JNIEXPORT jlong JNICALL SDK_NATIVE(SendFindpass)(SDK_ARGS, jstring user, jstring captcha)
{
	return send_request(env, self, "SendFindpass", "ss", user, captcha);
}

JNIEXPORT jlong JNICALL SDK_NATIVE(SubmitFindpass)(SDK_ARGS, jstring user, jstring pass, jlong queryId, jstring code)
{
	return send_request(env, self, "SubmitFindpass", "ssjs", user, pass, queryId, code);
}

JNIEXPORT jlong JNICALL SDK_NATIVE(ModifyPassword)(SDK_ARGS, jstring oldPass, jstring newPass)
{
	return send_request(env, self, "ModifyPassword", "ss", oldPass, newPass);
}

JNIEXPORT jlong JNICALL SDK_NATIVE(SendVerifymobile)(SDK_ARGS, jstring user, jstring captcha)
{
	return send_request(env, self, "SendVerifymobile", "ss", user, captcha);
}

JNIEXPORT jlong JNICALL SDK_NATIVE(SubmitVerifymobile)(SDK_ARGS, jstring user, jlong queryId, jstring code)
{
	return send_request(env, self, "SubmitVerifymobile", "sjs", user, queryId, code);
}

JNIEXPORT jlong JNICALL SDK_NATIVE(SendPhoneNumBind)(SDK_ARGS, jstring user, jstring captcha)
{
	return send_request(env, self, "SendPhoneNumBind", "ss", user, captcha);
}

JNIEXPORT jlong JNICALL SDK_NATIVE(SubmitPhoneNumBind)(SDK_ARGS, jstring user, jlong queryId, jstring code)
{
	return send_request(env, self, "SubmitPhoneNumBind", "sjs", user, queryId, code);
}

JNIEXPORT jlong JNICALL SDK_NATIVE(SendCommandToDevice)(SDK_ARGS, jlong pid, jint index, jstring name, jstring value)
{
	return send_request(env, self, "SendCommandToDevice", "jiss", pid, index, name, value);
}

JNIEXPORT jlong JNICALL SDK_NATIVE(StartBind)(SDK_ARGS, jstring ssid, jstring pass)
{
	return send_request(env, self, "StartBind", "ss", ssid, pass);
}

JNIEXPORT void JNICALL SDK_NATIVE(StopBind)(SDK_ARGS)
{
	send_request(env, self, "StopBind", "");
}

JNIEXPORT jlong JNICALL SDK_NATIVE(DeleteBind)(SDK_ARGS, jlong pid, jint index)
{
	return send_request(env, self, "DeleteBind", "ji", pid, index);
}

JNIEXPORT jlong JNICALL SDK_NATIVE(UpdateConfig)(SDK_ARGS, jlong pid, jstring name, jstring value)
{
	return send_request(env, self, "UpdateConfig", "jss", pid, name, value);
}

/* ---------- the push service (Cat110NotifyService) ---------- */

#define PUSH_RETRY_MS 2000
#define PULSE_MS 30000

typedef struct {
	int enabled, network_type, client_hint;
	char gateway[256], user[256], pass[256], app_id[256], model[256], os_ver[64], app_ver[64];
} PushCond;

static pthread_mutex_t g_push_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t g_push_cond = PTHREAD_COND_INITIALIZER;
static PushCond g_push;
static int g_push_generation = 0; /* bumped by nativeOnInit: the threads of an earlier service end */
static int g_push_quit = 0;
static int g_push_changed = 0;
static int g_push_sock = -1;
static char g_trigger[4096] = "", g_bssid[256] = ""; /* sent again on each connection */
static char *g_records = NULL, *g_taggeds = NULL;

static int push_running_locked(int generation)
{
	return !g_push_quit && generation == g_push_generation;
}

/* wakes the push loop and the pulse, and drops the push connection */
static void push_wake_locked(void)
{
	if (g_push_sock >= 0)
		shutdown(g_push_sock, SHUT_RDWR);
	pthread_cond_broadcast(&g_push_cond);
}

/* waits ms or until woken; returns whether the threads of generation go on */
static int push_wait_locked(int generation, int ms)
{
	struct timespec until;
	clock_gettime(CLOCK_REALTIME, &until);
	until.tv_sec += ms / 1000;
	until.tv_nsec += (ms % 1000) * 1000000L;
	if (until.tv_nsec >= 1000000000L) {
		until.tv_sec++;
		until.tv_nsec -= 1000000000L;
	}
	if (push_running_locked(generation))
		pthread_cond_timedwait(&g_push_cond, &g_push_lock, &until);
	return push_running_locked(generation);
}

/* a message on the push connection; 1 when written */
static jlong push_send(JNIEnv *env, const char *name, const char *types, ...)
{
	char line[LINE_MAX_LEN];
	va_list ap;
	va_start(ap, types);
	format_request(env, line, sizeof(line), name, types, ap);
	va_end(ap);
	return write_on(&g_push_sock, &g_push_lock, line);
}

static void copy_jstring(JNIEnv *env, jstring s, char *out, size_t size)
{
	char *c = dup_jstring(env, s);
	snprintf(out, size, "%s", c);
	free(c);
}

#define PUSH_NATIVE(name) Java_com_lorvelin_cat110_Cat110NotifyService_native##name

JNIEXPORT void JNICALL PUSH_NATIVE(OnInit)(JNIEnv *env, jobject thiz, jobject service)
{
	pthread_mutex_lock(&g_push_lock);
	memset(&g_push, 0, sizeof(g_push));
	g_push_generation++;
	g_push_quit = 0;
	push_wake_locked();
	pthread_mutex_unlock(&g_push_lock);
}

JNIEXPORT void JNICALL PUSH_NATIVE(OnQuit)(JNIEnv *env, jobject thiz, jobject service)
{
	pthread_mutex_lock(&g_push_lock);
	g_push_quit = 1;
	push_wake_locked();
	pthread_mutex_unlock(&g_push_lock);
}

JNIEXPORT jlong JNICALL PUSH_NATIVE(OnPushCondChanged)(JNIEnv *env, jobject thiz, jobject service, jint triggerByUser,
		jint enabled, jint networkType, jstring gateway, jstring proxy, jstring user, jstring pass, jstring appId,
		jint clientHint, jstring model, jstring osVer, jstring appVer)
{
	PushCond c;
	memset(&c, 0, sizeof(c));
	c.enabled = enabled;
	c.network_type = networkType;
	c.client_hint = clientHint;
	copy_jstring(env, gateway, c.gateway, sizeof(c.gateway));
	copy_jstring(env, user, c.user, sizeof(c.user));
	copy_jstring(env, pass, c.pass, sizeof(c.pass));
	copy_jstring(env, appId, c.app_id, sizeof(c.app_id));
	copy_jstring(env, model, c.model, sizeof(c.model));
	copy_jstring(env, osVer, c.os_ver, sizeof(c.os_ver));
	copy_jstring(env, appVer, c.app_ver, sizeof(c.app_ver));
	pthread_mutex_lock(&g_push_lock);
	if (memcmp(&c, &g_push, sizeof(c)) != 0) {
		g_push = c;
		g_push_changed = 1;
		push_wake_locked();
	}
	pthread_mutex_unlock(&g_push_lock);
	return 1;
}

JNIEXPORT jlong JNICALL PUSH_NATIVE(OnHomeTriggerChanged)(JNIEnv *env, jobject thiz, jobject service, jstring trigger)
{
	pthread_mutex_lock(&g_push_lock);
	copy_jstring(env, trigger, g_trigger, sizeof(g_trigger));
	pthread_mutex_unlock(&g_push_lock);
	return push_send(env, "HomeTriggerChanged", "s", trigger);
}

JNIEXPORT jlong JNICALL PUSH_NATIVE(OnScanChanged)(JNIEnv *env, jobject thiz, jobject service, jstring scan)
{
	return push_send(env, "ScanChanged", "s", scan);
}

JNIEXPORT jlong JNICALL PUSH_NATIVE(OnConnectedBssidChanged)(JNIEnv *env, jobject thiz, jobject service, jstring bssid)
{
	pthread_mutex_lock(&g_push_lock);
	copy_jstring(env, bssid, g_bssid, sizeof(g_bssid));
	pthread_mutex_unlock(&g_push_lock);
	return push_send(env, "ConnectedBssidChanged", "s", bssid);
}

JNIEXPORT jlong JNICALL PUSH_NATIVE(OnPushAllRead)(JNIEnv *env, jobject thiz, jobject service)
{
	return push_send(env, "PushAllRead", "");
}

static jstring home_string(JNIEnv *env, char **value)
{
	jstring r;
	pthread_mutex_lock(&g_push_lock);
	r = new_string(env, *value ? *value : "");
	pthread_mutex_unlock(&g_push_lock);
	return r;
}

JNIEXPORT jstring JNICALL PUSH_NATIVE(GetHomeEventRecords)(JNIEnv *env, jobject thiz, jobject service)
{
	return home_string(env, &g_records);
}

JNIEXPORT jstring JNICALL PUSH_NATIVE(GetHomeEventTaggeds)(JNIEnv *env, jobject thiz, jobject service)
{
	return home_string(env, &g_taggeds);
}

/* calls a post... method of the service thread with the string arguments */
static void post(JNIEnv *env, jobject thread, const char *name, const char *sig, ...)
{
	jclass cls = (*env)->GetObjectClass(env, thread);
	jmethodID mid = (*env)->GetMethodID(env, cls, name, sig);
	va_list ap;
	va_start(ap, sig);
	if (mid != NULL)
		(*env)->CallLongMethodV(env, thread, mid, ap);
	va_end(ap);
	if ((*env)->ExceptionCheck(env))
		(*env)->ExceptionClear(env);
	(*env)->DeleteLocalRef(env, cls);
}

typedef struct {
	JNIEnv *env;
	jobject thread;
} PushContext;

static void push_line(void *context, char *line)
{
	JNIEnv *env = ((PushContext *) context)->env;
	jobject thread = ((PushContext *) context)->thread;
	char *f[8];
	int n = split_fields(line, f, 8), i;
	jstring s[3] = {NULL, NULL, NULL};
	if (strcmp(f[0], "gateway") == 0 && n >= 2) {
		s[0] = new_string(env, f[1]);
		post(env, thread, "postUpdateGateway", "(Ljava/lang/String;)J", s[0]);
	} else if (strcmp(f[0], "notify") == 0 && n >= 5) {
		for (i = 0; i < 3; i++)
			s[i] = new_string(env, f[i + 2]);
		post(env, thread, "postShowNotify", "(ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;)J",
				atoi(f[1]), s[0], s[1], s[2]);
	} else if ((strcmp(f[0], "records") == 0 || strcmp(f[0], "taggeds") == 0) && n >= 2) {
		int records = f[0][0] == 'r';
		pthread_mutex_lock(&g_push_lock);
		free(records ? g_records : g_taggeds);
		*(records ? &g_records : &g_taggeds) = strdup(f[1]);
		pthread_mutex_unlock(&g_push_lock);
		post(env, thread, records ? "postHomeEventRecordChanged" : "postHomeEventTaggedChanged", "()J");
	}
	for (i = 0; i < 3; i++)
		if (s[i])
			(*env)->DeleteLocalRef(env, s[i]);
}

/* the push loop: connected to the gateway while the conditions allow, until nativeOnQuit */
JNIEXPORT void JNICALL Java_com_lorvelin_cat110_Cat110NotifyServiceThread_nativeOnDoNotifyServiceBackground(JNIEnv *env,
		jobject thiz, jobject thread, jstring localPath)
{
	int generation;
	PushContext context = {env, thread};
	pthread_mutex_lock(&g_push_lock);
	generation = g_push_generation;
	while (push_running_locked(generation)) {
		PushCond c = g_push;
		char line[LINE_MAX_LEN], hint[16];
		int fd;
		g_push_changed = 0;
		if (!c.enabled || c.network_type == 0 || !c.gateway[0] || !c.user[0] || !c.pass[0] || !c.app_id[0]) {
			while (!g_push_changed && push_wait_locked(generation, PULSE_MS))
				;
			continue;
		}
		pthread_mutex_unlock(&g_push_lock);
		fd = connect_to(c.gateway);
		pthread_mutex_lock(&g_push_lock);
		if (fd < 0 || g_push_changed || !push_running_locked(generation)) {
			if (fd >= 0)
				close(fd);
			else if (!g_push_changed)
				push_wait_locked(generation, PUSH_RETRY_MS);
			continue;
		}
		g_push_sock = fd;
		snprintf(hint, sizeof(hint), "%d", c.client_hint);
		snprintf(line, sizeof(line), "Push");
		{
			const char *fields[] = {c.user, c.pass, c.app_id, hint, c.model, c.os_ver, c.app_ver};
			int i;
			for (i = 0; i < 7; i++) {
				strcat(line, "\t");
				append_field(line, sizeof(line), fields[i]);
			}
		}
		write_line(fd, line);
		snprintf(line, sizeof(line), "HomeTriggerChanged\t%s", g_trigger);
		write_line(fd, line);
		snprintf(line, sizeof(line), "ConnectedBssidChanged\t%s", g_bssid);
		write_line(fd, line);
		pthread_mutex_unlock(&g_push_lock);

		read_lines(fd, push_line, &context);

		pthread_mutex_lock(&g_push_lock);
		g_push_sock = -1;
		close(fd);
		if (!g_push_changed)
			push_wait_locked(generation, PUSH_RETRY_MS);
	}
	pthread_mutex_unlock(&g_push_lock);
}

/* sends Ping on the push connection every 30 s until nativeOnQuit */
JNIEXPORT void JNICALL Java_com_lorvelin_cat110_Cat110NotifyServicePulseThread_nativeOnDoNotifyServicePulseBackground(
		JNIEnv *env, jobject thiz, jobject pulseThread)
{
	int generation;
	pthread_mutex_lock(&g_push_lock);
	generation = g_push_generation;
	while (push_wait_locked(generation, PULSE_MS)) {
		int fd = g_push_sock;
		pthread_mutex_unlock(&g_push_lock);
		write_line(fd, "Ping");
		pthread_mutex_lock(&g_push_lock);
	}
	pthread_mutex_unlock(&g_push_lock);
}

/* ---------- mobile_windows ---------- */

JNIEXPORT void JNICALL Java_com_lorvelin_mobile_1windows_MobileWindowsOpenGLThread_nativeOnDoOpenGLContext(JNIEnv *env,
		jobject thiz, jobject openglThread, jint handle, jlong funcPtr, jlong funcParam, jbyteArray lineBuf, jint lineBufSize)
{
	((MobileWindowsOpenGLFunc) (intptr_t) funcPtr)(env, openglThread, handle, funcParam, lineBuf, lineBufSize);
}

JNIEXPORT void JNICALL Java_com_lorvelin_mobile_1windows_MobileWindowsSurfaceViewRenderThread_nativeOnDoSurfaceViewRenderContext(
		JNIEnv *env, jobject thiz, jobject renderThread, jint handle, jlong funcPtr, jlong funcParam)
{
	((MobileWindowsSurfaceRenderFunc) (intptr_t) funcPtr)(env, renderThread, handle, funcParam);
}

JNIEXPORT jobject JNICALL Java_com_lorvelin_mobile_1windows_MobileWindowsSurfaceViewRenderThread_nativeAllocNativeByteBuffer(
		JNIEnv *env, jobject thiz, jobject renderThread, jint capacity)
{
	void *memory = calloc(1, capacity);
	return memory ? (*env)->NewDirectByteBuffer(env, memory, capacity) : NULL;
}

JNIEXPORT void JNICALL Java_com_lorvelin_mobile_1windows_MobileWindowsSurfaceViewRenderThread_nativeFreeNativeIntBuffer(
		JNIEnv *env, jobject thiz, jobject renderThread, jobject intBuffer)
{
	free((*env)->GetDirectBufferAddress(env, intBuffer));
}

JNIEXPORT void JNICALL Java_com_lorvelin_mobile_1windows_MobileWindowsActivity_nativeOnAction(JNIEnv *env, jobject thiz,
		jobject activity, jint action)
{
	int mine;
	if (action != ACTION_TIMER)
		return;
	pthread_mutex_lock(&g_lock);
	mine = g_owner != NULL && (*env)->IsSameObject(env, g_owner, activity);
	pthread_mutex_unlock(&g_lock);
	if (mine)
		deliver_events(env, activity);
}
