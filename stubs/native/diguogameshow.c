/*
 * Stand-in for the game SDK's native module "diguogameshow" (libdiguogameshow.so), which is
 * shipped prebuilt and is not in the tree. It holds only the native methods that the Java code
 * declares and calls, and does plain local work:
 *  - BaseLink sessions: id, state, durations and heartbeat count; the SessionDelegate is called
 *    back when a session starts, pauses and beats; a game pause or resume counts as going to
 *    the background or foreground, even with autoTrack off; startNewSession and
 *    endCurrentSession start and end sessions by hand; getVersion is the SDK version that
 *    BaseLinkAnalytics gave at init;
 *  - BaseLinkAnalytics: each event is queued with the super properties (and the account id
 *    while logged in) and kept in a cache file under the app's files dir until a flush (batch
 *    size reached, flush interval passed, init, or flush()) hands it to the IEventReporter that
 *    Java set, or, without one, to the log; each event handed on is confirmed through
 *    BaseLinkAnalytics.onNativeEventUploaded; in HTTP mock mode (with logging on) each event a
 *    flush hands on without a reporter is added to the mock log as the request to the server
 *    URL it would have been; the mock's delays, directory and failure code are not played;
 *  - NativeCrashMonitor: the pending crash record is read from and cleared in its file;
 *  - AnrManager: the SIGQUIT monitor's running state, storage directory and listener; its
 *    self-test writes a sigquit_<ts>.json record of the calling thread's Java stack into that
 *    directory and hands the same record to the listener.
 * It installs no signal handlers: inside a JVM, SIGQUIT and SIGSEGV belong to the VM.
 *
 * SessionDelegate arguments: onSessionStart(id, lastSessionDuration, lastActivityTime) and
 * onHeartbeat(id, sessionDuration, timeSinceLastActivity), all in seconds.
 */
#include <jni.h>
#include <dirent.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/prctl.h>
#include <sys/syscall.h>
#include <time.h>
#include <unistd.h>

static JavaVM *g_vm;
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_mutex_t g_flush_lock = PTHREAD_MUTEX_INITIALIZER;
static int g_ticker_started;

static long long now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_REALTIME, &ts);
    return (long long) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static void make_uuid(char out[37]) {
    unsigned char b[16];
    FILE *f = fopen("/dev/urandom", "rb");
    if (!f || fread(b, 1, sizeof b, f) != sizeof b) {
        for (int i = 0; i < 16; i++) b[i] = (unsigned char) rand();
    }
    if (f) fclose(f);
    b[6] = (b[6] & 0x0f) | 0x40;
    b[8] = (b[8] & 0x3f) | 0x80;
    snprintf(out, 37, "%02x%02x%02x%02x-%02x%02x-%02x%02x-%02x%02x-%02x%02x%02x%02x%02x%02x",
             b[0], b[1], b[2], b[3], b[4], b[5], b[6], b[7], b[8], b[9], b[10], b[11], b[12], b[13], b[14], b[15]);
}

static char *jstr_dup(JNIEnv *env, jstring s) {
    if (!s) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = c ? strdup(c) : NULL;
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

static void set_str(char **dst, char *value) {
    free(*dst);
    *dst = value;
}

/* Prints and clears a pending Java exception; returns 1 if there was one. */
static int clear_exception(JNIEnv *env) {
    if (!(*env)->ExceptionCheck(env)) return 0;
    (*env)->ExceptionDescribe(env);
    return 1;
}

/* ---- text buffer ---- */

typedef struct { char *p; size_t n, cap; } buf_t;

static void buf_add(buf_t *b, const char *s, size_t n) {
    if (b->n + n + 1 > b->cap) {
        size_t cap = b->cap ? b->cap : 256;
        while (cap < b->n + n + 1) cap *= 2;
        b->p = realloc(b->p, cap);
        b->cap = cap;
    }
    memcpy(b->p + b->n, s, n);
    b->n += n;
    b->p[b->n] = 0;
}

static void buf_str(buf_t *b, const char *s) { buf_add(b, s, strlen(s)); }

static void buf_json_string(buf_t *b, const char *s) {
    buf_add(b, "\"", 1);
    for (const unsigned char *p = (const unsigned char *) s; *p; p++) {
        if (*p == '"' || *p == '\\') {
            char e[2] = {'\\', (char) *p};
            buf_add(b, e, 2);
        } else if (*p < 0x20) {
            char e[8];
            snprintf(e, sizeof e, "\\u%04x", *p);
            buf_add(b, e, 6);
        } else {
            buf_add(b, (const char *) p, 1);
        }
    }
    buf_add(b, "\"", 1);
}

/* ---- JSON objects, kept as their members' raw key and value text ---- */

static const char *skip_ws(const char *s) {
    while (*s == ' ' || *s == '\t' || *s == '\n' || *s == '\r') s++;
    return s;
}

static const char *skip_string(const char *s) {
    for (s++; *s && *s != '"'; s++) {
        if (*s == '\\' && s[1]) s++;
    }
    return *s ? s + 1 : NULL;
}

static const char *skip_value(const char *s) {
    if (*s == '"') return skip_string(s);
    if (*s == '{' || *s == '[') {
        int depth = 0;
        while (*s) {
            if (*s == '"') {
                if (!(s = skip_string(s))) return NULL;
                continue;
            }
            if (*s == '{' || *s == '[') depth++;
            else if ((*s == '}' || *s == ']') && --depth == 0) return s + 1;
            s++;
        }
        return NULL;
    }
    while (*s && !strchr(",}] \t\r\n", *s)) s++;
    return s;
}

typedef void (*member_fn)(void *arg, const char *k, size_t kn, const char *v, size_t vn);

/* Calls fn for each member of a JSON object text; returns 0 if the text is no object. */
static int each_member(const char *json, member_fn fn, void *arg) {
    const char *s = skip_ws(json);
    if (*s != '{') return 0;
    s = skip_ws(s + 1);
    if (*s == '}') return 1;
    for (;;) {
        if (*s != '"') return 0;
        const char *k = s, *ke = skip_string(s);
        if (!ke) return 0;
        s = skip_ws(ke);
        if (*s != ':') return 0;
        const char *v = skip_ws(s + 1), *ve = skip_value(v);
        if (!ve || ve == v) return 0;
        fn(arg, k, (size_t) (ke - k), v, (size_t) (ve - v));
        s = skip_ws(ve);
        if (*s != ',') return *s == '}';
        s = skip_ws(s + 1);
    }
}

typedef struct { char *key, *val; } member_t;
typedef struct { member_t *m; int n, cap; } props_t;

/* Sets one member; a null value removes it. */
static void props_set(void *arg, const char *k, size_t kn, const char *v, size_t vn) {
    props_t *p = arg;
    int i = 0;
    while (i < p->n && !(strlen(p->m[i].key) == kn && !memcmp(p->m[i].key, k, kn))) i++;
    if (vn == 4 && !memcmp(v, "null", 4)) {
        if (i < p->n) {
            free(p->m[i].key);
            free(p->m[i].val);
            memmove(&p->m[i], &p->m[i + 1], (size_t) (p->n - i - 1) * sizeof(member_t));
            p->n--;
        }
        return;
    }
    if (i == p->n) {
        if (p->n == p->cap) {
            p->cap = p->cap ? p->cap * 2 : 16;
            p->m = realloc(p->m, (size_t) p->cap * sizeof(member_t));
        }
        p->m[i].key = strndup(k, kn);
        p->n++;
    } else {
        free(p->m[i].val);
    }
    p->m[i].val = strndup(v, vn);
}

static void props_clear(props_t *p) {
    for (int i = 0; i < p->n; i++) {
        free(p->m[i].key);
        free(p->m[i].val);
    }
    p->n = 0;
}

static void props_write(const props_t *p, buf_t *b) {
    buf_add(b, "{", 1);
    for (int i = 0; i < p->n; i++) {
        if (i) buf_add(b, ",", 1);
        buf_str(b, p->m[i].key);
        buf_add(b, ":", 1);
        buf_str(b, p->m[i].val);
    }
    buf_add(b, "}", 1);
}

typedef struct { const char *key; const char *v; size_t vn; } find_t;

static void find_fn(void *arg, const char *k, size_t kn, const char *v, size_t vn) {
    find_t *f = arg;
    if (strlen(f->key) == kn && !memcmp(f->key, k, kn)) {
        f->v = v;
        f->vn = vn;
    }
}

/* Decodes a quoted JSON string into the JVM's modified UTF-8. */
static char *json_unescape(const char *s, size_t n) {
    buf_t b = {0};
    buf_add(&b, "", 0);
    for (size_t i = 1; i + 1 < n; i++) {
        char c = s[i];
        if (c == '\\' && i + 2 < n) {
            c = s[++i];
            if (c == 'u' && i + 4 < n) {
                char hex[5] = {s[i + 1], s[i + 2], s[i + 3], s[i + 4], 0};
                unsigned u = (unsigned) strtoul(hex, NULL, 16);
                char out[3];
                i += 4;
                if (u > 0 && u < 0x80) {
                    out[0] = (char) u;
                    buf_add(&b, out, 1);
                } else if (u < 0x800) {
                    out[0] = (char) (0xc0 | (u >> 6));
                    out[1] = (char) (0x80 | (u & 0x3f));
                    buf_add(&b, out, 2);
                } else {
                    out[0] = (char) (0xe0 | (u >> 12));
                    out[1] = (char) (0x80 | ((u >> 6) & 0x3f));
                    out[2] = (char) (0x80 | (u & 0x3f));
                    buf_add(&b, out, 3);
                }
                continue;
            }
            c = c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c;
        }
        buf_add(&b, &c, 1);
    }
    return b.p;
}

/* ---- BaseLinkAnalytics: the event queue ---- */

typedef struct { char *name, *props, *line; } item_t;

static struct {
    char *cache_path, *app_id, *device_id, *server_url, *sdk_version, *account_id;
    int batch_size, flush_interval, debug, loaded;
    props_t super_props;
    item_t *queue;
    int count, cap;
    long long last_flush_ms;
    jclass cls;
    jmethodID uploaded;
    jobject reporter;
    jmethodID report;
} A = {.batch_size = 50, .flush_interval = 60};

/* BaseLink's HTTP mock: its flags and what each flush would have sent. */
static struct {
    int enabled, logging;
    buf_t log;
} M = {.logging = 1};

/* Adds an event to the mock log; returns 1 if it did. */
static int mock_log(const char *line) {
    pthread_mutex_lock(&g_lock);
    int logged = M.enabled && M.logging;
    if (logged) {
        buf_str(&M.log, "POST ");
        buf_str(&M.log, A.server_url ? A.server_url : "");
        buf_str(&M.log, " ");
        buf_str(&M.log, line);
        buf_str(&M.log, "\n");
    }
    pthread_mutex_unlock(&g_lock);
    return logged;
}

/* Takes the line; the item's name is its event, or its type when it has none. */
static void queue_push(char *line) {
    find_t f = {"\"properties\"", NULL, 0};
    item_t it = {NULL, NULL, line};
    each_member(line, find_fn, &f);
    it.props = f.v ? strndup(f.v, f.vn) : strdup("{}");
    f.key = "\"event\"";
    f.v = NULL;
    each_member(line, find_fn, &f);
    if (!f.v) {
        f.key = "\"type\"";
        each_member(line, find_fn, &f);
    }
    it.name = f.v ? json_unescape(f.v, f.vn) : strdup("");
    if (A.count == A.cap) {
        A.cap = A.cap ? A.cap * 2 : 64;
        A.queue = realloc(A.queue, (size_t) A.cap * sizeof(item_t));
    }
    A.queue[A.count++] = it;
}

static void queue_drop(int n) {
    for (int i = 0; i < n; i++) {
        free(A.queue[i].name);
        free(A.queue[i].props);
        free(A.queue[i].line);
    }
    memmove(A.queue, A.queue + n, (size_t) (A.count - n) * sizeof(item_t));
    A.count -= n;
}

static void queue_save(void) {
    if (!A.cache_path) return;
    FILE *f = fopen(A.cache_path, "w");
    if (!f) return;
    for (int i = 0; i < A.count; i++) fprintf(f, "%s\n", A.queue[i].line);
    fclose(f);
}

static void queue_load(void) {
    FILE *f = fopen(A.cache_path, "r");
    char *line = NULL;
    size_t cap = 0;
    ssize_t n;
    if (!f) return;
    while ((n = getline(&line, &cap, f)) > 0) {
        while (n > 0 && (line[n - 1] == '\n' || line[n - 1] == '\r')) line[--n] = 0;
        if (n > 0) queue_push(strdup(line));
    }
    free(line);
    fclose(f);
}

/* Hands the queued events on in order; a reporter that refuses one stops the flush. With wait
 * unset, a flush already under way makes this return at once. */
static void flush_events(JNIEnv *env, int wait) {
    if (wait) pthread_mutex_lock(&g_flush_lock);
    else if (pthread_mutex_trylock(&g_flush_lock)) return;

    pthread_mutex_lock(&g_lock);
    int n = A.count, sent = 0;
    item_t *items = malloc((size_t) (n ? n : 1) * sizeof(item_t));
    for (int i = 0; i < n; i++) {
        items[i].name = strdup(A.queue[i].name);
        items[i].props = strdup(A.queue[i].props);
        items[i].line = strdup(A.queue[i].line);
    }
    jobject reporter = A.reporter ? (*env)->NewLocalRef(env, A.reporter) : NULL;
    jmethodID report = A.report;
    jclass cls = A.cls ? (*env)->NewLocalRef(env, A.cls) : NULL;
    jmethodID uploaded = A.uploaded;
    int debug = A.debug;
    A.last_flush_ms = now_ms();
    pthread_mutex_unlock(&g_lock);

    for (; sent < n; sent++) {
        if (reporter) {
            jstring js = (*env)->NewStringUTF(env, items[sent].line);
            jboolean ok = (*env)->CallBooleanMethod(env, reporter, report, js);
            (*env)->DeleteLocalRef(env, js);
            if (clear_exception(env) || !ok) break;
        } else if (!mock_log(items[sent].line) && debug) {
            fprintf(stderr, "[diguogameshow] event sent: %s\n", items[sent].line);
        }
    }
    if (sent > 0) {
        pthread_mutex_lock(&g_lock);
        queue_drop(sent);
        queue_save();
        pthread_mutex_unlock(&g_lock);
    }
    for (int i = 0; i < n; i++) {
        if (i < sent && cls && uploaded) {
            jstring name = (*env)->NewStringUTF(env, items[i].name);
            jstring props = (*env)->NewStringUTF(env, items[i].props);
            (*env)->CallStaticVoidMethod(env, cls, uploaded, name, props);
            clear_exception(env);
            (*env)->DeleteLocalRef(env, name);
            (*env)->DeleteLocalRef(env, props);
        }
        free(items[i].name);
        free(items[i].props);
        free(items[i].line);
    }
    free(items);
    if (reporter) (*env)->DeleteLocalRef(env, reporter);
    if (cls) (*env)->DeleteLocalRef(env, cls);
    pthread_mutex_unlock(&g_flush_lock);
}

static void enqueue(JNIEnv *env, const char *type, jstring event, jstring props_json, int with_super) {
    char *name = jstr_dup(env, event), *props = jstr_dup(env, props_json);
    char id[37], stamp[48];
    props_t merged = {0};
    buf_t b = {0};
    make_uuid(id);
    snprintf(stamp, sizeof stamp, ",\"time\":%lld", now_ms());

    pthread_mutex_lock(&g_lock);
    if (with_super) {
        for (int i = 0; i < A.super_props.n; i++) {
            const member_t *m = &A.super_props.m[i];
            props_set(&merged, m->key, strlen(m->key), m->val, strlen(m->val));
        }
    }
    each_member(props ? props : "{}", props_set, &merged);
    buf_str(&b, "{\"type\":");
    buf_json_string(&b, type);
    if (name) {
        buf_str(&b, ",\"event\":");
        buf_json_string(&b, name);
    }
    buf_str(&b, ",\"event_id\":");
    buf_json_string(&b, id);
    buf_str(&b, stamp);
    if (A.app_id) {
        buf_str(&b, ",\"app_id\":");
        buf_json_string(&b, A.app_id);
    }
    if (A.device_id) {
        buf_str(&b, ",\"device_id\":");
        buf_json_string(&b, A.device_id);
    }
    if (A.account_id) {
        buf_str(&b, ",\"account_id\":");
        buf_json_string(&b, A.account_id);
    }
    buf_str(&b, ",\"properties\":");
    props_write(&merged, &b);
    buf_str(&b, "}");
    queue_push(b.p);
    queue_save();
    int flush_now = A.batch_size > 0 && A.count >= A.batch_size;
    pthread_mutex_unlock(&g_lock);

    props_clear(&merged);
    free(merged.m);
    free(name);
    free(props);
    if (flush_now) flush_events(env, 0);
}

/* ---- BaseLink: sessions ---- */

enum { CALL_WILL_START, CALL_START, CALL_PAUSE, CALL_HEARTBEAT };
typedef struct { int kind; char id[37]; long long a, b; } call_t;
typedef struct { call_t c[3]; int n; } calls_t;

static struct {
    jobject delegate;
    int session_interval, heartbeat_interval, enable_heartbeat, auto_track, debug;
    double update_interval;
    char id[37];
    int state; /* SessionState: 0 uninitialized, 1 active, 2 inactive */
    long long start_ms, active_since_ms, active_ms, background_ms, last_activity_ms, last_heartbeat_ms;
    long long last_duration_s, last_end_s;
    int heartbeat_count;
} S = {.session_interval = 1200, .heartbeat_interval = 30, .enable_heartbeat = 1, .auto_track = 1,
       .update_interval = 0.016};

static void add_call(calls_t *calls, int kind, long long a, long long b) {
    call_t *c = &calls->c[calls->n++];
    c->kind = kind;
    memcpy(c->id, S.id, sizeof c->id);
    c->a = a;
    c->b = b;
}

static long long session_duration_s(long long now) {
    return (S.active_ms + (S.state == 1 ? now - S.active_since_ms : 0)) / 1000;
}

/* With the lock held: ends the current session, if any; the next start reports it. */
static void session_end(long long now) {
    if (S.state != 0) {
        S.last_duration_s = session_duration_s(now);
        S.last_end_s = S.last_activity_ms / 1000;
    }
    S.state = 0;
    S.id[0] = 0;
    S.active_ms = 0;
}

/* With the lock held: ends the current session, if any, and starts a new one. */
static void session_begin(long long now, calls_t *calls) {
    session_end(now);
    make_uuid(S.id);
    S.state = 1;
    S.start_ms = S.active_since_ms = S.last_activity_ms = S.last_heartbeat_ms = now;
    S.heartbeat_count = 0;
    add_call(calls, CALL_WILL_START, 0, 0);
    add_call(calls, CALL_START, S.last_duration_s, S.last_end_s);
}

/* Calls the delegate without the lock, so it may call back into this module. */
static void session_notify(JNIEnv *env, const calls_t *calls) {
    if (!calls->n) return;
    pthread_mutex_lock(&g_lock);
    jobject delegate = S.delegate ? (*env)->NewLocalRef(env, S.delegate) : NULL;
    int debug = S.debug;
    pthread_mutex_unlock(&g_lock);
    for (int i = 0; i < calls->n; i++) {
        const call_t *c = &calls->c[i];
        if (debug) fprintf(stderr, "[diguogameshow] session %s: event %d (%lld, %lld)\n", c->id, c->kind, c->a, c->b);
        if (!delegate) continue;
        jclass cls = (*env)->GetObjectClass(env, delegate);
        jstring id = (*env)->NewStringUTF(env, c->id);
        if (c->kind == CALL_WILL_START) {
            jmethodID m = (*env)->GetMethodID(env, cls, "onSessionWillStart", "(Ljava/lang/String;)V");
            if (m) (*env)->CallVoidMethod(env, delegate, m, id);
        } else if (c->kind == CALL_START) {
            jmethodID m = (*env)->GetMethodID(env, cls, "onSessionStart", "(Ljava/lang/String;JJ)V");
            if (m) (*env)->CallVoidMethod(env, delegate, m, id, (jlong) c->a, (jlong) c->b);
        } else if (c->kind == CALL_PAUSE) {
            jmethodID m = (*env)->GetMethodID(env, cls, "onSessionPause", "(Ljava/lang/String;J)V");
            if (m) (*env)->CallVoidMethod(env, delegate, m, id, (jlong) c->a);
        } else {
            jmethodID m = (*env)->GetMethodID(env, cls, "onHeartbeat", "(Ljava/lang/String;JJ)V");
            if (m) (*env)->CallVoidMethod(env, delegate, m, id, (jlong) c->a, (jlong) c->b);
        }
        clear_exception(env);
        (*env)->DeleteLocalRef(env, id);
        (*env)->DeleteLocalRef(env, cls);
    }
    if (delegate) (*env)->DeleteLocalRef(env, delegate);
}

/* ---- the update loop: heartbeats and timed flushes ---- */

static void *ticker_main(void *arg) {
    JNIEnv *env;
    (void) arg;
    if ((*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **) &env, NULL) != JNI_OK) return NULL;
    for (;;) {
        pthread_mutex_lock(&g_lock);
        double step = S.update_interval > 0 && S.update_interval < 1 ? S.update_interval : 1;
        pthread_mutex_unlock(&g_lock);
        struct timespec ts = {(time_t) step, (long) ((step - (time_t) step) * 1e9)};
        nanosleep(&ts, NULL);

        calls_t calls = {.n = 0};
        long long now = now_ms();
        pthread_mutex_lock(&g_lock);
        if (S.state == 1 && S.enable_heartbeat && S.heartbeat_interval > 0
                && now - S.last_heartbeat_ms >= S.heartbeat_interval * 1000LL) {
            S.last_heartbeat_ms = now;
            S.heartbeat_count++;
            add_call(&calls, CALL_HEARTBEAT, session_duration_s(now), (now - S.last_activity_ms) / 1000);
        }
        int flush_due = A.count > 0 && now - A.last_flush_ms >= A.flush_interval * 1000LL;
        pthread_mutex_unlock(&g_lock);

        if ((*env)->PushLocalFrame(env, 32) == 0) {
            session_notify(env, &calls);
            if (flush_due) flush_events(env, 0);
            (*env)->PopLocalFrame(env, NULL);
        }
    }
    return NULL;
}

static void start_ticker(void) {
    pthread_t t;
    pthread_mutex_lock(&g_lock);
    int start = !g_ticker_started;
    g_ticker_started = 1;
    pthread_mutex_unlock(&g_lock);
    if (start && pthread_create(&t, NULL, ticker_main, NULL) == 0) pthread_detach(t);
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    (void) reserved;
    g_vm = vm;
    return JNI_VERSION_1_6;
}

/* ---- com.melteno.baselink.BaseLink ---- */

JNIEXPORT void JNICALL Java_com_melteno_baselink_BaseLink_nativeInitialize(JNIEnv *env, jclass cls, jobject context) {
    (void) cls;
    (void) context;
    start_ticker();
}

JNIEXPORT void JNICALL Java_com_melteno_baselink_BaseLink_nativeSetDebugMode(JNIEnv *env, jclass cls, jboolean enabled) {
    S.debug = enabled;
}

JNIEXPORT void JNICALL Java_com_melteno_baselink_BaseLink_configure(JNIEnv *env, jclass cls, jobject config) {
    if (!config) return;
    jclass c = (*env)->GetObjectClass(env, config);
    pthread_mutex_lock(&g_lock);
    S.session_interval = (*env)->GetIntField(env, config, (*env)->GetFieldID(env, c, "sessionInterval", "I"));
    S.heartbeat_interval = (*env)->GetIntField(env, config, (*env)->GetFieldID(env, c, "heartbeatInterval", "I"));
    S.update_interval = (*env)->GetDoubleField(env, config, (*env)->GetFieldID(env, c, "updateInterval", "D"));
    S.enable_heartbeat = (*env)->GetBooleanField(env, config, (*env)->GetFieldID(env, c, "enableHeartbeat", "Z"));
    S.auto_track = (*env)->GetBooleanField(env, config, (*env)->GetFieldID(env, c, "autoTrack", "Z"));
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL Java_com_melteno_baselink_BaseLink_setDelegate(JNIEnv *env, jclass cls, jobject delegate) {
    jobject ref = delegate ? (*env)->NewGlobalRef(env, delegate) : NULL;
    pthread_mutex_lock(&g_lock);
    jobject old = S.delegate;
    S.delegate = ref;
    pthread_mutex_unlock(&g_lock);
    if (old) (*env)->DeleteGlobalRef(env, old);
}

/* The app's lifecycle moves the session only with autoTrack on; the game's own calls always do. */
static void session_foreground(JNIEnv *env, int by_game) {
    calls_t calls = {.n = 0};
    long long now = now_ms();
    pthread_mutex_lock(&g_lock);
    int track = by_game || S.auto_track;
    if (track && (S.state == 0 || (S.state == 2 && now - S.background_ms > S.session_interval * 1000LL))) {
        session_begin(now, &calls);
    } else if (track && S.state == 2) {
        S.state = 1;
        S.active_since_ms = now;
    }
    S.last_activity_ms = now;
    pthread_mutex_unlock(&g_lock);
    session_notify(env, &calls);
}

static void session_background(JNIEnv *env, int by_game) {
    calls_t calls = {.n = 0};
    long long now = now_ms();
    pthread_mutex_lock(&g_lock);
    if ((by_game || S.auto_track) && S.state == 1) {
        S.active_ms += now - S.active_since_ms;
        S.state = 2;
        S.background_ms = now;
        add_call(&calls, CALL_PAUSE, session_duration_s(now), 0);
    }
    S.last_activity_ms = now;
    pthread_mutex_unlock(&g_lock);
    session_notify(env, &calls);
}

JNIEXPORT void JNICALL Java_com_melteno_baselink_BaseLink_onEnterForeground(JNIEnv *env, jclass cls) {
    session_foreground(env, 0);
}

JNIEXPORT void JNICALL Java_com_melteno_baselink_BaseLink_onEnterBackground(JNIEnv *env, jclass cls) {
    session_background(env, 0);
}

JNIEXPORT void JNICALL Java_com_melteno_baselink_BaseLink_onGameResume(JNIEnv *env, jclass cls) {
    session_foreground(env, 1);
}

JNIEXPORT void JNICALL Java_com_melteno_baselink_BaseLink_onGamePause(JNIEnv *env, jclass cls) {
    session_background(env, 1);
}

JNIEXPORT void JNICALL Java_com_melteno_baselink_BaseLink_startNewSession(JNIEnv *env, jclass cls) {
    calls_t calls = {.n = 0};
    pthread_mutex_lock(&g_lock);
    session_begin(now_ms(), &calls);
    pthread_mutex_unlock(&g_lock);
    session_notify(env, &calls);
}

JNIEXPORT void JNICALL Java_com_melteno_baselink_BaseLink_endCurrentSession(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&g_lock);
    session_end(now_ms());
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT jlong JNICALL Java_com_melteno_baselink_BaseLink_getSessionDuration(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&g_lock);
    long long d = session_duration_s(now_ms());
    pthread_mutex_unlock(&g_lock);
    return (jlong) d;
}

JNIEXPORT jobject JNICALL Java_com_melteno_baselink_BaseLink_getCurrentSessionInfo(JNIEnv *env, jclass cls) {
    jclass c = (*env)->FindClass(env, "com/melteno/baselink/session/SessionInfo");
    if (!c) return NULL;
    jobject info = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
    if (!info) return NULL;
    pthread_mutex_lock(&g_lock);
    jstring id = (*env)->NewStringUTF(env, S.id);
    long long duration = session_duration_s(now_ms()), last_activity = S.last_activity_ms / 1000;
    long long start = S.state ? S.start_ms / 1000 : 0;
    int state = S.state, beats = S.heartbeat_count;
    pthread_mutex_unlock(&g_lock);
    (*env)->SetObjectField(env, info, (*env)->GetFieldID(env, c, "sessionId", "Ljava/lang/String;"), id);
    (*env)->SetLongField(env, info, (*env)->GetFieldID(env, c, "duration", "J"), duration);
    (*env)->SetLongField(env, info, (*env)->GetFieldID(env, c, "lastActivityTime", "J"), last_activity);
    (*env)->SetIntField(env, info, (*env)->GetFieldID(env, c, "state", "I"), state);
    (*env)->SetIntField(env, info, (*env)->GetFieldID(env, c, "heartbeatCount", "I"), beats);
    (*env)->SetLongField(env, info, (*env)->GetFieldID(env, c, "sessionStartTime", "J"), start);
    return info;
}

JNIEXPORT jstring JNICALL Java_com_melteno_baselink_BaseLink_getVersion(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&g_lock);
    jstring v = (*env)->NewStringUTF(env, A.sdk_version ? A.sdk_version : "");
    pthread_mutex_unlock(&g_lock);
    return v;
}

JNIEXPORT void JNICALL Java_com_melteno_baselink_BaseLink_setHttpMockMode(JNIEnv *env, jclass cls, jboolean enabled) {
    pthread_mutex_lock(&g_lock);
    M.enabled = enabled;
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT jboolean JNICALL Java_com_melteno_baselink_BaseLink_isHttpMockMode(JNIEnv *env, jclass cls) {
    return (jboolean) M.enabled;
}

JNIEXPORT void JNICALL Java_com_melteno_baselink_BaseLink_setHttpMockConfig(JNIEnv *env, jclass cls, jboolean enabled,
        jint min_delay_ms, jint max_delay_ms, jstring mock_directory, jint failure_status_code, jboolean enable_logging) {
    pthread_mutex_lock(&g_lock);
    M.enabled = enabled;
    M.logging = enable_logging;
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT jstring JNICALL Java_com_melteno_baselink_BaseLink_getHttpMockLog(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&g_lock);
    jstring log = (*env)->NewStringUTF(env, M.log.p ? M.log.p : "");
    pthread_mutex_unlock(&g_lock);
    return log;
}

JNIEXPORT void JNICALL Java_com_melteno_baselink_BaseLink_clearHttpMockLog(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&g_lock);
    M.log.n = 0;
    if (M.log.p) M.log.p[0] = 0;
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT jstring JNICALL Java_com_melteno_baselink_BaseLink_getSessionId(JNIEnv *env, jclass cls) {
    char id[37];
    pthread_mutex_lock(&g_lock);
    memcpy(id, S.id, sizeof id);
    pthread_mutex_unlock(&g_lock);
    return (*env)->NewStringUTF(env, id);
}

JNIEXPORT jint JNICALL Java_com_melteno_baselink_BaseLink_getSessionState(JNIEnv *env, jclass cls) {
    return S.state;
}

/* ---- com.melteno.baselink.analytics.BaseLinkAnalytics ---- */

JNIEXPORT void JNICALL Java_com_melteno_baselink_analytics_BaseLinkAnalytics_nativeInit(
        JNIEnv *env, jclass cls, jobject context, jstring server_url, jstring app_id, jstring sign_key,
        jstring app_version, jstring sdk_version, jstring device_id, jint batch_size, jint flush_interval,
        jboolean debug) {
    char *files = NULL;
    jobject dir = (*env)->CallObjectMethod(env, context,
            (*env)->GetMethodID(env, (*env)->GetObjectClass(env, context), "getFilesDir", "()Ljava/io/File;"));
    if (!clear_exception(env) && dir) {
        jstring path = (*env)->CallObjectMethod(env, dir,
                (*env)->GetMethodID(env, (*env)->GetObjectClass(env, dir), "getAbsolutePath", "()Ljava/lang/String;"));
        files = jstr_dup(env, path);
    }
    jclass ref = (*env)->NewGlobalRef(env, cls);
    pthread_mutex_lock(&g_lock);
    if (A.cls) (*env)->DeleteGlobalRef(env, A.cls);
    A.cls = ref;
    A.uploaded = (*env)->GetStaticMethodID(env, cls, "onNativeEventUploaded", "(Ljava/lang/String;Ljava/lang/String;)V");
    set_str(&A.app_id, jstr_dup(env, app_id));
    set_str(&A.device_id, jstr_dup(env, device_id));
    set_str(&A.server_url, jstr_dup(env, server_url));
    set_str(&A.sdk_version, jstr_dup(env, sdk_version));
    A.batch_size = batch_size;
    A.flush_interval = flush_interval;
    A.debug = debug;
    if (files) {
        buf_t b = {0};
        buf_str(&b, files);
        buf_str(&b, "/baselink_event_cache.jsonl");
        set_str(&A.cache_path, b.p);
        /* Events of an earlier run, still in the cache file, join the queue once. */
        if (!A.loaded) queue_load();
        A.loaded = 1;
        queue_save();
    }
    if (debug) fprintf(stderr, "[diguogameshow] analytics init, %d cached events\n", A.count);
    pthread_mutex_unlock(&g_lock);
    free(files);
    start_ticker();
    flush_events(env, 1);
}

JNIEXPORT void JNICALL Java_com_melteno_baselink_analytics_BaseLinkAnalytics_nativeTrack(
        JNIEnv *env, jclass cls, jstring event, jstring props) {
    enqueue(env, "track", event, props, 1);
}

JNIEXPORT void JNICALL Java_com_melteno_baselink_analytics_BaseLinkAnalytics_nativeLogin(
        JNIEnv *env, jclass cls, jstring user_id) {
    char *id = jstr_dup(env, user_id);
    pthread_mutex_lock(&g_lock);
    set_str(&A.account_id, id);
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL Java_com_melteno_baselink_analytics_BaseLinkAnalytics_nativeLogout(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&g_lock);
    set_str(&A.account_id, NULL);
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL Java_com_melteno_baselink_analytics_BaseLinkAnalytics_nativeUserSet(
        JNIEnv *env, jclass cls, jstring props) {
    enqueue(env, "user_set", NULL, props, 0);
}

JNIEXPORT void JNICALL Java_com_melteno_baselink_analytics_BaseLinkAnalytics_nativeSetSuperProperties(
        JNIEnv *env, jclass cls, jstring props) {
    char *json = jstr_dup(env, props);
    pthread_mutex_lock(&g_lock);
    if (json) each_member(json, props_set, &A.super_props);
    pthread_mutex_unlock(&g_lock);
    free(json);
}

JNIEXPORT void JNICALL Java_com_melteno_baselink_analytics_BaseLinkAnalytics_nativeClearSuperProperties(
        JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&g_lock);
    props_clear(&A.super_props);
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL Java_com_melteno_baselink_analytics_BaseLinkAnalytics_nativeFlush(JNIEnv *env, jclass cls) {
    flush_events(env, 1);
}

JNIEXPORT jint JNICALL Java_com_melteno_baselink_analytics_BaseLinkAnalytics_nativeGetCachedEventCount(
        JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&g_lock);
    int n = A.count;
    pthread_mutex_unlock(&g_lock);
    return n;
}

JNIEXPORT void JNICALL Java_com_melteno_baselink_analytics_BaseLinkAnalytics_nativeSetEventReporter(
        JNIEnv *env, jclass cls, jobject reporter) {
    jobject ref = reporter ? (*env)->NewGlobalRef(env, reporter) : NULL;
    jmethodID report = reporter
            ? (*env)->GetMethodID(env, (*env)->GetObjectClass(env, reporter), "report", "(Ljava/lang/String;)Z")
            : NULL;
    pthread_mutex_lock(&g_lock);
    jobject old = A.reporter;
    A.reporter = ref;
    A.report = report;
    pthread_mutex_unlock(&g_lock);
    if (old) (*env)->DeleteGlobalRef(env, old);
}

/* ---- com.melteno.baselink.monitor.NativeCrashMonitor ---- */

static char *g_crash_path;

JNIEXPORT void JNICALL Java_com_melteno_baselink_monitor_NativeCrashMonitor_nativeInstall(
        JNIEnv *env, jclass cls, jstring path) {
    char *p = jstr_dup(env, path);
    pthread_mutex_lock(&g_lock);
    set_str(&g_crash_path, p);
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT jstring JNICALL Java_com_melteno_baselink_monitor_NativeCrashMonitor_nativeReadPendingRecord(
        JNIEnv *env, jclass cls) {
    buf_t b = {0};
    buf_add(&b, "", 0);
    pthread_mutex_lock(&g_lock);
    FILE *f = g_crash_path ? fopen(g_crash_path, "r") : NULL;
    if (f) {
        char chunk[1024];
        size_t n;
        while ((n = fread(chunk, 1, sizeof chunk, f)) > 0) buf_add(&b, chunk, n);
        fclose(f);
    }
    pthread_mutex_unlock(&g_lock);
    jstring record = (*env)->NewStringUTF(env, b.p);
    free(b.p);
    return record;
}

JNIEXPORT void JNICALL Java_com_melteno_baselink_monitor_NativeCrashMonitor_nativeClearPendingRecord(
        JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&g_lock);
    if (g_crash_path) unlink(g_crash_path);
    pthread_mutex_unlock(&g_lock);
}

/* ---- com.lanvavo.diguogameshow.anr.AnrManager (SIGQUIT source) ---- */

static struct {
    char *dir;
    int initialized, running;
    jobject listener;
} R;

JNIEXPORT void JNICALL Java_com_lanvavo_diguogameshow_anr_AnrManager_nativeSetFileStorageDir(
        JNIEnv *env, jclass cls, jstring dir) {
    char *d = jstr_dup(env, dir);
    pthread_mutex_lock(&g_lock);
    set_str(&R.dir, d);
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL Java_com_lanvavo_diguogameshow_anr_AnrManager_nativeInitialize(
        JNIEnv *env, jclass cls, jobject config, jobject listener) {
    jobject ref = listener ? (*env)->NewGlobalRef(env, listener) : NULL;
    pthread_mutex_lock(&g_lock);
    R.initialized = 1;
    jobject old = R.listener;
    R.listener = ref;
    pthread_mutex_unlock(&g_lock);
    if (old) (*env)->DeleteGlobalRef(env, old);
}

JNIEXPORT void JNICALL Java_com_lanvavo_diguogameshow_anr_AnrManager_nativeStart(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&g_lock);
    R.running = R.initialized;
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL Java_com_lanvavo_diguogameshow_anr_AnrManager_nativeStop(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&g_lock);
    R.running = 0;
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT jboolean JNICALL Java_com_lanvavo_diguogameshow_anr_AnrManager_nativeIsRunning(JNIEnv *env, jclass cls) {
    return (jboolean) R.running;
}

/* With the lock held: a string super property of BaseLinkAnalytics, or "" before its init. */
static char *super_prop_string(const char *key) {
    for (int i = 0; i < A.super_props.n; i++) {
        const member_t *m = &A.super_props.m[i];
        if (!strcmp(m->key, key) && m->val[0] == '"') return json_unescape(m->val, strlen(m->val));
    }
    return strdup("");
}

static void set_string(JNIEnv *env, jobject obj, jclass c, const char *field, const char *value) {
    jstring s = (*env)->NewStringUTF(env, value);
    (*env)->SetObjectField(env, obj, (*env)->GetFieldID(env, c, field, "Ljava/lang/String;"), s);
    (*env)->DeleteLocalRef(env, s);
}

static char *get_string(JNIEnv *env, jobject obj, jclass c, const char *field) {
    jstring s = (*env)->GetObjectField(env, obj, (*env)->GetFieldID(env, c, field, "Ljava/lang/String;"));
    char *r = jstr_dup(env, s);
    return r ? r : strdup("");
}

/* No signal is raised: the record is what a SIGQUIT would give, for the thread that asks. Its
 * stack trace is that thread's Java stack; device fields are those AnrData takes from Build. */
JNIEXPORT jstring JNICALL Java_com_lanvavo_diguogameshow_anr_AnrManager_nativeTestSigquit(JNIEnv *env, jclass cls) {
    long long now = now_ms();
    int pid = (int) getpid(), tid = (int) syscall(SYS_gettid), threads = 0;
    char event_id[64], thread_name[17] = {0}, num[64];
    snprintf(event_id, sizeof event_id, "sigquit_%lld_%d", now, pid);
    prctl(PR_GET_NAME, thread_name);
    DIR *tasks = opendir("/proc/self/task");
    for (struct dirent *e; tasks && (e = readdir(tasks));) threads += e->d_name[0] != '.';
    if (tasks) closedir(tasks);

    pthread_mutex_lock(&g_lock);
    char *dir = R.dir ? strdup(R.dir) : NULL;
    jobject listener = R.listener ? (*env)->NewLocalRef(env, R.listener) : NULL;
    int running = R.running;
    char *package = super_prop_string("\"app_id\""), *version = super_prop_string("\"app_version\"");
    pthread_mutex_unlock(&g_lock);

    jclass tc = (*env)->FindClass(env, "java/lang/Throwable");
    jobject t = (*env)->NewObject(env, tc, (*env)->GetMethodID(env, tc, "<init>", "(Ljava/lang/String;)V"),
            (*env)->NewStringUTF(env, "SIGQUIT self-test"));
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jstring trace = (*env)->CallStaticObjectMethod(env, log,
            (*env)->GetStaticMethodID(env, log, "getStackTraceString", "(Ljava/lang/Throwable;)Ljava/lang/String;"), t);
    char *stack = clear_exception(env) ? strdup("") : jstr_dup(env, trace);

    jclass dc = (*env)->FindClass(env, "com/lanvavo/diguogameshow/anr/AnrData");
    jclass type_cls = (*env)->FindClass(env, "com/lanvavo/diguogameshow/anr/AnrType");
    jobject data = (*env)->NewObject(env, dc, (*env)->GetMethodID(env, dc, "<init>", "()V"));
    (*env)->SetObjectField(env, data, (*env)->GetFieldID(env, dc, "type", "Lcom/lanvavo/diguogameshow/anr/AnrType;"),
            (*env)->GetStaticObjectField(env, type_cls,
                    (*env)->GetStaticFieldID(env, type_cls, "SIGQUIT", "Lcom/lanvavo/diguogameshow/anr/AnrType;")));
    set_string(env, data, dc, "eventId", event_id);
    set_string(env, data, dc, "mainThreadName", thread_name);
    set_string(env, data, dc, "stackTrace", stack);
    set_string(env, data, dc, "packageName", package);
    set_string(env, data, dc, "appVersion", version);
    set_string(env, data, dc, "anrReason", "SIGQUIT");
    (*env)->SetLongField(env, data, (*env)->GetFieldID(env, dc, "timestamp", "J"), now);
    (*env)->SetIntField(env, data, (*env)->GetFieldID(env, dc, "mainThreadId", "I"), tid);
    (*env)->SetIntField(env, data, (*env)->GetFieldID(env, dc, "pid", "I"), pid);
    (*env)->SetBooleanField(env, data, (*env)->GetFieldID(env, dc, "isPerceivable", "Z"), JNI_TRUE);
    int api = (*env)->GetIntField(env, data, (*env)->GetFieldID(env, dc, "apiLevel", "I"));
    char *brand = get_string(env, data, dc, "deviceBrand"), *model = get_string(env, data, dc, "deviceModel");

    /* The file, in the keys NativeSigQuitFileReader reads. */
    buf_t b = {0}, path = {0}, out = {0};
    buf_str(&b, "{\"eventId\":");
    buf_json_string(&b, event_id);
    snprintf(num, sizeof num, ",\"timestamp\":%lld,\"pid\":%d,\"mainThreadId\":%d", now, pid, tid);
    buf_str(&b, num);
    buf_str(&b, ",\"mainThreadName\":");
    buf_json_string(&b, thread_name);
    buf_str(&b, ",\"stackTrace\":");
    buf_json_string(&b, stack);
    buf_str(&b, ",\"anrReason\":\"SIGQUIT\",\"duration\":0,\"packageName\":");
    buf_json_string(&b, package);
    buf_str(&b, ",\"appVersion\":");
    buf_json_string(&b, version);
    snprintf(num, sizeof num, ",\"apiLevel\":%d,\"deviceBrand\":", api);
    buf_str(&b, num);
    buf_json_string(&b, brand);
    buf_str(&b, ",\"deviceModel\":");
    buf_json_string(&b, model);
    snprintf(num, sizeof num, ",\"threadCount\":%d}", threads);
    buf_str(&b, num);
    FILE *f = NULL;
    if (dir) {
        buf_str(&path, dir);
        snprintf(num, sizeof num, "/sigquit_%lld.json", now);
        buf_str(&path, num);
        f = fopen(path.p, "w");
    }
    int written = f && fputs(b.p, f) >= 0;
    if (f && fclose(f)) written = 0;

    if (listener) {
        jclass lc = (*env)->GetObjectClass(env, listener);
        (*env)->CallVoidMethod(env, listener,
                (*env)->GetMethodID(env, lc, "onAnrDetected", "(Lcom/lanvavo/diguogameshow/anr/AnrData;)V"), data);
        clear_exception(env);
    }

    buf_str(&out, "SIGQUIT self-test of the stand-in: no signal raised (in a JVM, SIGQUIT belongs to the VM)\n");
    buf_str(&out, running ? "monitor: running\n" : "monitor: not running\n");
    buf_str(&out, "record: ");
    buf_str(&out, event_id);
    if (written) {
        buf_str(&out, " written to ");
        buf_str(&out, path.p);
    } else {
        buf_str(&out, dir ? " not written to " : " not written (no storage directory)");
        if (dir) buf_str(&out, path.p);
    }
    snprintf(num, sizeof num, "\nthreads: %d\nlistener: ", threads);
    buf_str(&out, num);
    buf_str(&out, listener ? "record handed on" : "none set");
    jstring result = (*env)->NewStringUTF(env, out.p);
    free(dir);
    free(package);
    free(version);
    free(stack);
    free(brand);
    free(model);
    free(b.p);
    free(path.p);
    free(out.p);
    if (listener) (*env)->DeleteLocalRef(env, listener);
    return result;
}
