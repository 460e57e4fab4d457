/*
 * Stand-in for the game's native engine (libmortar.so), which can't be had.
 *
 * It renders nothing and answers as a running game would: step() is true while the game runs; the
 * Back key asks to quit, confirmQuitRequest(true) ends the game and false carries on; a restart is
 * asked for when the engine's owner (EngineStandIn.requestRestart) says so; after onResume the
 * first onResumeStep() reloads and the next one finishes; keyboardProcessDone() accepts the text;
 * GLESVersion() is 2.
 *
 * Every native method declared in the tree is implemented here. Each call is kept as
 * "Name(arg1, arg2, ...)", so that com.taltatia.stubs.EngineStandIn.calls() reads back what
 * reached the engine.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define KEYCODE_BACK 4

/* ------------------------------------------------------------------------------------------ */
/* Game state                                                                                  */

struct game_state {
    int running;
    int quit_requested;
    int restart_requested;
    int resume_pending;
};

static struct game_state game;

static void reset_game(void)
{
    memset(&game, 0, sizeof(game));
    game.running = 1;
}

/* ------------------------------------------------------------------------------------------ */
/* Recorded calls                                                                              */

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char **calls = NULL;
static size_t call_count = 0;
static size_t call_capacity = 0;
static int started = 0;

/* A growing text buffer used to format one call. */
struct text {
    char *buf;
    size_t len;
    size_t cap;
};

static void text_append(struct text *t, const char *s)
{
    size_t n = strlen(s);
    if (t->len + n + 1 > t->cap) {
        size_t cap = t->cap ? t->cap : 64;
        while (t->len + n + 1 > cap)
            cap *= 2;
        t->buf = realloc(t->buf, cap);
        t->cap = cap;
    }
    memcpy(t->buf + t->len, s, n + 1);
    t->len += n;
}

static void text_appendf(struct text *t, const char *fmt, ...)
{
    char small[128];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(small, sizeof(small), fmt, ap);
    va_end(ap);
    text_append(t, small);
}

static void text_arg(struct text *t)
{
    if (t->buf[t->len - 1] != '(')
        text_append(t, ", ");
}

static void text_string(struct text *t, JNIEnv *env, jstring s)
{
    const char *chars;
    text_arg(t);
    if (s == NULL) {
        text_append(t, "null");
        return;
    }
    chars = (*env)->GetStringUTFChars(env, s, NULL);
    text_append(t, chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
}

/* Java's own text of an object (String.valueOf), so numbers and bundles read as Java prints them. */
static void text_object(struct text *t, JNIEnv *env, jobject o)
{
    jclass string_class = (*env)->FindClass(env, "java/lang/String");
    jmethodID value_of = (*env)->GetStaticMethodID(env, string_class, "valueOf", "(Ljava/lang/Object;)Ljava/lang/String;");
    jstring s = (jstring)(*env)->CallStaticObjectMethod(env, string_class, value_of, o);
    text_string(t, env, s);
    (*env)->DeleteLocalRef(env, s);
    (*env)->DeleteLocalRef(env, string_class);
}

static void text_float(struct text *t, JNIEnv *env, jfloat f)
{
    jclass string_class = (*env)->FindClass(env, "java/lang/String");
    jmethodID value_of = (*env)->GetStaticMethodID(env, string_class, "valueOf", "(F)Ljava/lang/String;");
    jstring s = (jstring)(*env)->CallStaticObjectMethod(env, string_class, value_of, f);
    text_string(t, env, s);
    (*env)->DeleteLocalRef(env, s);
    (*env)->DeleteLocalRef(env, string_class);
}

/* A Bundle's keys are read first, which unpacks it, so that its text lists its contents. */
static void text_bundle(struct text *t, JNIEnv *env, jobject bundle)
{
    if (bundle != NULL) {
        jclass bundle_class = (*env)->GetObjectClass(env, bundle);
        jmethodID key_set = (*env)->GetMethodID(env, bundle_class, "keySet", "()Ljava/util/Set;");
        jobject keys = (*env)->CallObjectMethod(env, bundle, key_set);
        (*env)->DeleteLocalRef(env, keys);
        (*env)->DeleteLocalRef(env, bundle_class);
    }
    text_object(t, env, bundle);
}

static void text_int(struct text *t, jint i)
{
    text_arg(t);
    text_appendf(t, "%d", (int)i);
}

static void text_long(struct text *t, jlong l)
{
    text_arg(t);
    text_appendf(t, "%lld", (long long)l);
}

static void text_bool(struct text *t, jboolean b)
{
    text_arg(t);
    text_append(t, b ? "true" : "false");
}

static void text_bytes(struct text *t, JNIEnv *env, jbyteArray a)
{
    text_arg(t);
    if (a == NULL)
        text_append(t, "null");
    else
        text_appendf(t, "byte[%d]", (int)(*env)->GetArrayLength(env, a));
}

static void text_begin(struct text *t, const char *name)
{
    t->buf = NULL;
    t->len = 0;
    t->cap = 0;
    text_append(t, name);
    text_append(t, "(");
}

/* Finishes the call's text and keeps it. The caller must hold the lock. */
static void record_locked(struct text *t)
{
    text_append(t, ")");
    if (call_count == call_capacity) {
        call_capacity = call_capacity ? call_capacity * 2 : 256;
        calls = realloc(calls, call_capacity * sizeof(char *));
    }
    calls[call_count++] = t->buf;
}

static void enter(void)
{
    pthread_mutex_lock(&lock);
    if (!started) {
        reset_game();
        started = 1;
    }
}

static void leave(void)
{
    pthread_mutex_unlock(&lock);
}

/* A call with no arguments: records it and returns nothing. */
static void plain_call(const char *name)
{
    struct text t;
    enter();
    text_begin(&t, name);
    record_locked(&t);
    leave();
}

static void string_call(JNIEnv *env, const char *name, jstring s)
{
    struct text t;
    enter();
    text_begin(&t, name);
    text_string(&t, env, s);
    record_locked(&t);
    leave();
}

static void bool_call(const char *name, jboolean b)
{
    struct text t;
    enter();
    text_begin(&t, name);
    text_bool(&t, b);
    record_locked(&t);
    leave();
}

/* ------------------------------------------------------------------------------------------ */
/* com.taltatia.mortar.NativeGameLib                                                           */

#define NGL(name) Java_com_taltatia_mortar_NativeGameLib_##name

JNIEXPORT void JNICALL NGL(onPause)(JNIEnv *env, jclass c)
{
    plain_call("onPause");
}

JNIEXPORT void JNICALL NGL(saveOnExit)(JNIEnv *env, jclass c)
{
    plain_call("saveOnExit");
}

JNIEXPORT void JNICALL NGL(onResume)(JNIEnv *env, jclass c, jbyteArray pixels, jint width, jint height, jboolean has_alpha)
{
    struct text t;
    enter();
    game.resume_pending = 1;
    text_begin(&t, "onResume");
    text_bytes(&t, env, pixels);
    text_int(&t, width);
    text_int(&t, height);
    text_bool(&t, has_alpha);
    record_locked(&t);
    leave();
}

JNIEXPORT jboolean JNICALL NGL(onResumeStep)(JNIEnv *env, jclass c)
{
    struct text t;
    jboolean resuming;
    enter();
    /* The first step after onResume reloads what the lost surface held; the next one finishes. */
    resuming = game.resume_pending ? JNI_TRUE : JNI_FALSE;
    game.resume_pending = 0;
    text_begin(&t, "onResumeStep");
    record_locked(&t);
    leave();
    return resuming;
}

JNIEXPORT void JNICALL NGL(onFocusRetrieved)(JNIEnv *env, jclass c)
{
    plain_call("onFocusRetrieved");
}

JNIEXPORT void JNICALL NGL(onFocusLost)(JNIEnv *env, jclass c)
{
    plain_call("onFocusLost");
}

JNIEXPORT void JNICALL NGL(PushReceived)(JNIEnv *env, jclass c, jobject bundle, jboolean is_launch)
{
    struct text t;
    enter();
    text_begin(&t, "PushReceived");
    text_bundle(&t, env, bundle);
    text_bool(&t, is_launch);
    record_locked(&t);
    leave();
}

JNIEXPORT void JNICALL NGL(LaunchedFromUrl)(JNIEnv *env, jclass c, jstring url)
{
    string_call(env, "LaunchedFromUrl", url);
}

JNIEXPORT void JNICALL NGL(InitDeviceProperties)(JNIEnv *env, jclass c)
{
    plain_call("InitDeviceProperties");
}

JNIEXPORT void JNICALL NGL(InitFileManager)(JNIEnv *env, jclass c, jstring apk, jstring save, jstring cache, jstring external, jboolean multiple_streams)
{
    struct text t;
    enter();
    text_begin(&t, "InitFileManager");
    text_string(&t, env, apk);
    text_string(&t, env, save);
    text_string(&t, env, cache);
    text_string(&t, env, external);
    text_bool(&t, multiple_streams);
    record_locked(&t);
    leave();
}

JNIEXPORT jint JNICALL NGL(GLESVersion)(JNIEnv *env, jclass c)
{
    plain_call("GLESVersion");
    return 2;
}

JNIEXPORT void JNICALL NGL(SystemInit)(JNIEnv *env, jclass c, jint width, jint height, jstring language)
{
    struct text t;
    enter();
    text_begin(&t, "SystemInit");
    text_int(&t, width);
    text_int(&t, height);
    text_string(&t, env, language);
    record_locked(&t);
    leave();
}

JNIEXPORT void JNICALL NGL(GameInit)(JNIEnv *env, jclass c)
{
    plain_call("GameInit");
}

JNIEXPORT jboolean JNICALL NGL(step)(JNIEnv *env, jclass c)
{
    jboolean running;
    struct text t;
    enter();
    running = game.running ? JNI_TRUE : JNI_FALSE;
    text_begin(&t, "step");
    record_locked(&t);
    leave();
    return running;
}

JNIEXPORT jboolean JNICALL NGL(gameRequestedQuit)(JNIEnv *env, jclass c)
{
    jboolean requested;
    struct text t;
    enter();
    /* Each request is reported once; the game then waits for confirmQuitRequest. */
    requested = game.quit_requested ? JNI_TRUE : JNI_FALSE;
    game.quit_requested = 0;
    text_begin(&t, "gameRequestedQuit");
    record_locked(&t);
    leave();
    return requested;
}

JNIEXPORT jboolean JNICALL NGL(gameRequestedRestart)(JNIEnv *env, jclass c)
{
    jboolean requested;
    struct text t;
    enter();
    requested = game.restart_requested ? JNI_TRUE : JNI_FALSE;
    game.restart_requested = 0;
    text_begin(&t, "gameRequestedRestart");
    record_locked(&t);
    leave();
    return requested;
}

JNIEXPORT void JNICALL NGL(confirmQuitRequest)(JNIEnv *env, jclass c, jboolean quit)
{
    enter();
    if (quit)
        game.running = 0;
    leave();
    bool_call("confirmQuitRequest", quit);
}

JNIEXPORT void JNICALL NGL(keyEvent)(JNIEnv *env, jclass c, jint key_code, jboolean down, jboolean canceled, jint device_id)
{
    struct text t;
    enter();
    /* Back asks the player whether to quit, once per press. */
    if (key_code == KEYCODE_BACK && down && !canceled && game.running)
        game.quit_requested = 1;
    text_begin(&t, "keyEvent");
    text_int(&t, key_code);
    text_bool(&t, down);
    text_bool(&t, canceled);
    text_int(&t, device_id);
    record_locked(&t);
    leave();
}

JNIEXPORT void JNICALL NGL(touchEvent)(JNIEnv *env, jclass c, jint action, jint pointer_id, jfloat x, jfloat y)
{
    struct text t;
    enter();
    text_begin(&t, "touchEvent");
    text_int(&t, action);
    text_int(&t, pointer_id);
    text_float(&t, env, x);
    text_float(&t, env, y);
    record_locked(&t);
    leave();
}

JNIEXPORT void JNICALL NGL(motionEvent)(JNIEnv *env, jclass c, jint device_id, jint axis, jfloat value)
{
    struct text t;
    enter();
    text_begin(&t, "motionEvent");
    text_int(&t, device_id);
    text_int(&t, axis);
    text_float(&t, env, value);
    record_locked(&t);
    leave();
}

JNIEXPORT void JNICALL NGL(controllerConnected)(JNIEnv *env, jclass c, jint device_id, jboolean connected)
{
    struct text t;
    enter();
    text_begin(&t, "controllerConnected");
    text_int(&t, device_id);
    text_bool(&t, connected);
    record_locked(&t);
    leave();
}

JNIEXPORT void JNICALL NGL(keyboardUpdateText)(JNIEnv *env, jclass c, jstring text, jint sel_start, jint sel_end, jint compose_start, jint compose_end)
{
    struct text t;
    enter();
    text_begin(&t, "keyboardUpdateText");
    text_string(&t, env, text);
    text_int(&t, sel_start);
    text_int(&t, sel_end);
    text_int(&t, compose_start);
    text_int(&t, compose_end);
    record_locked(&t);
    leave();
}

JNIEXPORT void JNICALL NGL(keyboardProcessCancelled)(JNIEnv *env, jclass c)
{
    plain_call("keyboardProcessCancelled");
}

JNIEXPORT jboolean JNICALL NGL(keyboardProcessDone)(JNIEnv *env, jclass c)
{
    plain_call("keyboardProcessDone");
    return JNI_TRUE;
}

JNIEXPORT void JNICALL NGL(pauseAudioSL)(JNIEnv *env, jclass c)
{
    plain_call("pauseAudioSL");
}

JNIEXPORT void JNICALL NGL(resumeAudioSL)(JNIEnv *env, jclass c)
{
    plain_call("resumeAudioSL");
}

/* ------------------------------------------------------------------------------------------ */
/* Callbacks declared by other classes of the game                                             */

JNIEXPORT void JNICALL Java_com_taltatia_mortar_MortarGameActivity_NotifyHandleOpenURLNative(JNIEnv *env, jclass c, jstring uri)
{
    string_call(env, "NotifyHandleOpenURLNative", uri);
}

JNIEXPORT void JNICALL Java_com_taltatia_mortar_WebViewEmbedded_FailedLoading(JNIEnv *env, jobject self)
{
    plain_call("FailedLoading");
}

JNIEXPORT void JNICALL Java_com_taltatia_mortar_WebViewEmbedded_FinishedLoading(JNIEnv *env, jobject self)
{
    plain_call("FinishedLoading");
}

JNIEXPORT void JNICALL Java_com_taltatia_mortar_YoutubeEmbedded_FinishedLoading(JNIEnv *env, jobject self)
{
    plain_call("FinishedLoading");
}

JNIEXPORT void JNICALL Java_com_taltatia_mortar_youtube_YoutubeController_00024Factory_native_1ReportNativeError(JNIEnv *env, jclass c, jlong native_pointer, jint error)
{
    struct text t;
    enter();
    text_begin(&t, "native_ReportNativeError");
    text_long(&t, native_pointer);
    text_int(&t, error);
    record_locked(&t);
    leave();
}

JNIEXPORT void JNICALL Java_com_taltatia_mortar_Provider_1IronsourceMediationBackend_RewardedAdClosed(JNIEnv *env, jclass c, jboolean shown)
{
    bool_call("RewardedAdClosed", shown);
}

JNIEXPORT void JNICALL Java_com_taltatia_mortar_Provider_1IronsourceMediationBackend_RewardedAdLoaded(JNIEnv *env, jclass c, jboolean loaded)
{
    bool_call("RewardedAdLoaded", loaded);
}

JNIEXPORT void JNICALL Java_com_taltatia_mortar_Provider_1IronsourceMediationBackend_InterstitialAdLoaded(JNIEnv *env, jclass c, jboolean loaded)
{
    bool_call("InterstitialAdLoaded", loaded);
}

JNIEXPORT void JNICALL Java_com_taltatia_mortar_Provider_1IronsourceMediationBackend_InterstitialAdClosed(JNIEnv *env, jclass c, jboolean shown)
{
    bool_call("InterstitialAdClosed", shown);
}

JNIEXPORT void JNICALL Java_com_taltatia_mortar_PribeLixManager_GotTagValueNative(JNIEnv *env, jclass c, jstring name, jstring value)
{
    struct text t;
    enter();
    text_begin(&t, "GotTagValueNative");
    text_string(&t, env, name);
    text_string(&t, env, value);
    record_locked(&t);
    leave();
}

JNIEXPORT void JNICALL Java_com_taltatia_mortar_PribeLixManager_InterstitialLinkClicked(JNIEnv *env, jclass c, jstring phash)
{
    string_call(env, "InterstitialLinkClicked", phash);
}

JNIEXPORT void JNICALL Java_com_taltatia_mortar_TaltatiaFirebaseInstanceIdService_native_1onTokenRefresh(JNIEnv *env, jclass c)
{
    plain_call("native_onTokenRefresh");
}

/* ------------------------------------------------------------------------------------------ */
/* com.taltatia.stubs.EngineStandIn: reading back what reached the engine                      */

JNIEXPORT jobjectArray JNICALL Java_com_taltatia_stubs_EngineStandIn_nativeCalls(JNIEnv *env, jclass c)
{
    jclass string_class = (*env)->FindClass(env, "java/lang/String");
    jobjectArray result;
    size_t i;
    pthread_mutex_lock(&lock);
    result = (*env)->NewObjectArray(env, (jsize)call_count, string_class, NULL);
    for (i = 0; result != NULL && i < call_count; i++) {
        jstring s = (*env)->NewStringUTF(env, calls[i]);
        (*env)->SetObjectArrayElement(env, result, (jsize)i, s);
        (*env)->DeleteLocalRef(env, s);
    }
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT void JNICALL Java_com_taltatia_stubs_EngineStandIn_nativeReset(JNIEnv *env, jclass c)
{
    size_t i;
    pthread_mutex_lock(&lock);
    for (i = 0; i < call_count; i++)
        free(calls[i]);
    call_count = 0;
    reset_game();
    started = 1;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_taltatia_stubs_EngineStandIn_nativeRequestRestart(JNIEnv *env, jclass c)
{
    pthread_mutex_lock(&lock);
    if (!started) {
        reset_game();
        started = 1;
    }
    game.restart_requested = 1;
    pthread_mutex_unlock(&lock);
}
