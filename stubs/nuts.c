/*
 * Stand-in for the native NUTS engine (libnuts). It implements every `native` method of the Java
 * frame: each call becomes one text line, the method name and its arguments (strings quoted, byte
 * arrays in hex), handed to com.calvivel.nuts.engine.NutsEngine, which prints and keeps it and
 * gives the call's answer.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define F(cls, name) Java_com_calvivel_nuts_androidframe_##cls##_##name

typedef struct { char *p; size_t n, cap; } Line;

static void add(Line *l, const char *s)
{
    size_t len = strlen(s);
    if (l->n + len + 1 > l->cap) {
        l->cap = (l->n + len + 1) * 2;
        l->p = realloc(l->p, l->cap);
    }
    memcpy(l->p + l->n, s, len + 1);
    l->n += len;
}

/* types: one letter an argument, i int, j long, z boolean, f float, d double, o object */
static jint rec(JNIEnv *e, const char *name, const char *types, ...)
{
    jclass engine = (*e)->FindClass(e, "com/calvivel/nuts/engine/NutsEngine");
    jmethodID text = (*e)->GetStaticMethodID(e, engine, "text", "(Ljava/lang/Object;)Ljava/lang/String;");
    jmethodID call = (*e)->GetStaticMethodID(e, engine, "call", "(Ljava/lang/String;)I");
    Line line = { 0 };
    char num[64];
    va_list ap;
    add(&line, name);
    add(&line, "(");
    va_start(ap, types);
    for (const char *t = types; *t; t++) {
        if (t != types) add(&line, ", ");
        switch (*t) {
        case 'i': snprintf(num, sizeof num, "%d", va_arg(ap, jint)); add(&line, num); break;
        case 'j': snprintf(num, sizeof num, "%lld", (long long) va_arg(ap, jlong)); add(&line, num); break;
        case 'z': add(&line, va_arg(ap, int) ? "true" : "false"); break;
        case 'f': case 'd': snprintf(num, sizeof num, "%g", va_arg(ap, double)); add(&line, num); break;
        default: {
            jstring s = (*e)->CallStaticObjectMethod(e, engine, text, va_arg(ap, jobject));
            const char *c = (*e)->GetStringUTFChars(e, s, NULL);
            add(&line, c);
            (*e)->ReleaseStringUTFChars(e, s, c);
            (*e)->DeleteLocalRef(e, s);
        }
        }
    }
    va_end(ap);
    add(&line, ")");
    jstring s = (*e)->NewStringUTF(e, line.p);
    free(line.p);
    jint answer = (*e)->CallStaticIntMethod(e, engine, call, s);
    (*e)->DeleteLocalRef(e, s);
    (*e)->DeleteLocalRef(e, engine);
    return answer;
}

JNIEXPORT void JNICALL F(NutsActivityContainer, nutsActivityDeleted)(JNIEnv *e, jclass c) { rec(e, "nutsActivityDeleted", ""); }
JNIEXPORT void JNICALL F(NutsActivityContainer, nutsJavaThreadEnd)(JNIEnv *e, jclass c) { rec(e, "nutsJavaThreadEnd", ""); }
JNIEXPORT void JNICALL F(NutsActivityContainer, nutsJavaThreadStart)(JNIEnv *e, jclass c) { rec(e, "nutsJavaThreadStart", ""); }
JNIEXPORT void JNICALL F(NutsActivityContainer, nutsNetworkStateChanged)(JNIEnv *e, jclass c, jint a0, jint a1) { rec(e, "nutsNetworkStateChanged", "ii", a0, a1); }
JNIEXPORT void JNICALL F(NutsAndroidActivity, realdashHeadsetChanged)(JNIEnv *e, jclass c, jint a0) { rec(e, "realdashHeadsetChanged", "i", a0); }
JNIEXPORT void JNICALL F(NutsAndroidActivity, realdashChargingChanged)(JNIEnv *e, jclass c, jint a0) { rec(e, "realdashChargingChanged", "i", a0); }
JNIEXPORT void JNICALL F(NutsAndroidActivity, nutsNotification)(JNIEnv *e, jclass c, jobject a0, jobject a1, jobject a2) { rec(e, "nutsNotification", "ooo", a0, a1, a2); }
JNIEXPORT void JNICALL F(NutsAndroidActivity, nutsShowMessage)(JNIEnv *e, jclass c, jobject a0) { rec(e, "nutsShowMessage", "o", a0); }
JNIEXPORT jboolean JNICALL F(NutsAndroidFrameView, nutsAndroidStartApp)(JNIEnv *e, jclass c, jobject a0, jobject a1, jobject a2) { return (jboolean) rec(e, "nutsAndroidStartApp", "ooo", a0, a1, a2); }
JNIEXPORT void JNICALL F(NutsAndroidFrameView, nutsAppPause)(JNIEnv *e, jclass c, jint a0, jint a1) { rec(e, "nutsAppPause", "ii", a0, a1); }
JNIEXPORT void JNICALL F(NutsAndroidFrameView, nutsAndroidStopApp)(JNIEnv *e, jclass c) { rec(e, "nutsAndroidStopApp", ""); }
JNIEXPORT void JNICALL F(NutsAndroidFrameView, nutsFocusChanged)(JNIEnv *e, jclass c, jint a0) { rec(e, "nutsFocusChanged", "i", a0); }
JNIEXPORT jint JNICALL F(NutsAndroidFrameView, nutsGetGlobalFlags)(JNIEnv *e, jclass c) { return (jint) rec(e, "nutsGetGlobalFlags", ""); }
JNIEXPORT void JNICALL F(NutsAndroidFrameView, nutsConfigurationChanged)(JNIEnv *e, jclass c, jint a0, jint a1, jint a2) { rec(e, "nutsConfigurationChanged", "iii", a0, a1, a2); }
JNIEXPORT jboolean JNICALL F(NutsAndroidFrameView, nutsTick)(JNIEnv *e, jclass c) { return (jboolean) rec(e, "nutsTick", ""); }
JNIEXPORT jboolean JNICALL F(NutsAndroidFrameView, nutsMouseWheel)(JNIEnv *e, jclass c, jint a0, jint a1, jint a2) { return (jboolean) rec(e, "nutsMouseWheel", "iii", a0, a1, a2); }
JNIEXPORT jboolean JNICALL F(NutsAndroidFrameView, nutsTouchDown)(JNIEnv *e, jclass c, jint a0, jint a1, jint a2) { return (jboolean) rec(e, "nutsTouchDown", "iii", a0, a1, a2); }
JNIEXPORT jboolean JNICALL F(NutsAndroidFrameView, nutsTouchDrag)(JNIEnv *e, jclass c, jint a0, jint a1, jint a2) { return (jboolean) rec(e, "nutsTouchDrag", "iii", a0, a1, a2); }
JNIEXPORT jboolean JNICALL F(NutsAndroidFrameView, nutsTouchUp)(JNIEnv *e, jclass c, jint a0, jint a1, jint a2) { return (jboolean) rec(e, "nutsTouchUp", "iii", a0, a1, a2); }
JNIEXPORT void JNICALL F(NutsBluetoothScanner, nutsBluetoothDeviceScanResults)(JNIEnv *e, jclass c, jobject a0) { rec(e, "nutsBluetoothDeviceScanResults", "o", a0); }
JNIEXPORT void JNICALL F(NutsBluetoothScanner, nutsBluetoothDeviceScanStopped)(JNIEnv *e, jclass c) { rec(e, "nutsBluetoothDeviceScanStopped", ""); }
JNIEXPORT void JNICALL F(NutsFilePicker, nutsFileSelectPath)(JNIEnv *e, jclass c, jobject a0) { rec(e, "nutsFileSelectPath", "o", a0); }
JNIEXPORT void JNICALL F(NutsFilePicker, nutsFileSelectUri)(JNIEnv *e, jclass c, jobject a0, jboolean a1) { rec(e, "nutsFileSelectUri", "oz", a0, a1); }
JNIEXPORT jboolean JNICALL F(NutsKeyboard, nutsChar)(JNIEnv *e, jclass c, jint a0) { return (jboolean) rec(e, "nutsChar", "i", a0); }
JNIEXPORT void JNICALL F(NutsKeyboard, nutsVKBClosed)(JNIEnv *e, jclass c, jobject a0) { rec(e, "nutsVKBClosed", "o", a0); }
JNIEXPORT jboolean JNICALL F(NutsKeyboard, nutsKeyDown)(JNIEnv *e, jclass c, jint a0, jint a1) { return (jboolean) rec(e, "nutsKeyDown", "ii", a0, a1); }
JNIEXPORT jboolean JNICALL F(NutsKeyboard, nutsKeyUp)(JNIEnv *e, jclass c, jint a0, jint a1) { return (jboolean) rec(e, "nutsKeyUp", "ii", a0, a1); }
JNIEXPORT void JNICALL F(NutsLocation, nutsLocationUpdate)(JNIEnv *e, jclass c, jfloat a0, jdouble a1, jdouble a2, jdouble a3, jlong a4) { rec(e, "nutsLocationUpdate", "fdddj", a0, a1, a2, a3, a4); }
JNIEXPORT void JNICALL F(NutsMusicTracker, nutsMusicTrackChanged)(JNIEnv *e, jclass c, jobject a0, jobject a1, jobject a2, jint a3) { rec(e, "nutsMusicTrackChanged", "oooi", a0, a1, a2, a3); }
JNIEXPORT void JNICALL F(NutsMusicTracker2, nutsMusicTrackPositionChanged)(JNIEnv *e, jclass c, jlong a0) { rec(e, "nutsMusicTrackPositionChanged", "j", a0); }
JNIEXPORT void JNICALL F(NutsMusicTracker2, nutsMusicTrackAlbumArtUpdated)(JNIEnv *e, jclass c, jint a0, jint a1, jobject a2) { rec(e, "nutsMusicTrackAlbumArtUpdated", "iio", a0, a1, a2); }
JNIEXPORT void JNICALL F(NutsUsbManager, nutsAddUsbDevice)(JNIEnv *e, jobject c, jobject a0, jobject a1, jobject a2, jint a3, jint a4, jint a5, jboolean a6, jint a7) { rec(e, "nutsAddUsbDevice", "oooiiizi", a0, a1, a2, a3, a4, a5, a6, a7); }
JNIEXPORT void JNICALL F(NutsUsbManager, nutsRemoveUsbDevice)(JNIEnv *e, jobject c, jobject a0, jobject a1, jobject a2, jint a3, jint a4, jint a5) { rec(e, "nutsRemoveUsbDevice", "oooiii", a0, a1, a2, a3, a4, a5); }
JNIEXPORT jboolean JNICALL F(NutsVideoPlayer, nutsVideoStopped)(JNIEnv *e, jclass c, jlong a0) { return (jboolean) rec(e, "nutsVideoStopped", "j", a0); }
JNIEXPORT void JNICALL F(NutsVideoPlayer, nutsVideoRecordingStopped)(JNIEnv *e, jclass c, jlong a0) { rec(e, "nutsVideoRecordingStopped", "j", a0); }
JNIEXPORT void JNICALL F(NutsVideoPlayer, nutsVideoInit)(JNIEnv *e, jclass c, jlong a0, jboolean a1) { rec(e, "nutsVideoInit", "jz", a0, a1); }
JNIEXPORT void JNICALL F(RealDashSerialCommon, nutsSerialOpenImmediate)(JNIEnv *e, jclass c, jlong a0, jint a1) { rec(e, "nutsSerialOpenImmediate", "ji", a0, a1); }
JNIEXPORT void JNICALL F(RealDashSerialCommon, nutsSerialError)(JNIEnv *e, jclass c, jlong a0, jobject a1) { rec(e, "nutsSerialError", "jo", a0, a1); }
JNIEXPORT void JNICALL F(RealDashSerialCommon, nutsSerialLog)(JNIEnv *e, jclass c, jobject a0) { rec(e, "nutsSerialLog", "o", a0); }
JNIEXPORT void JNICALL F(RealDashSerialCommon, nutsSerialDataImmediate)(JNIEnv *e, jclass c, jobject a0, jint a1, jlong a2) { rec(e, "nutsSerialDataImmediate", "oij", a0, a1, a2); }
JNIEXPORT void JNICALL F(SpeechRecognition, nutsSpeechRms)(JNIEnv *e, jclass c, jint a0, jfloat a1) { rec(e, "nutsSpeechRms", "if", a0, a1); }
JNIEXPORT void JNICALL F(SpeechRecognition, nutsSpeechStatus)(JNIEnv *e, jclass c, jint a0, jint a1) { rec(e, "nutsSpeechStatus", "ii", a0, a1); }
JNIEXPORT void JNICALL F(SpeechRecognition, nutsSpeechInit)(JNIEnv *e, jclass c, jint a0, jboolean a1) { rec(e, "nutsSpeechInit", "iz", a0, a1); }
JNIEXPORT void JNICALL F(SpeechRecognition, nutsSpeechResult)(JNIEnv *e, jclass c, jint a0, jboolean a1, jobject a2) { rec(e, "nutsSpeechResult", "izo", a0, a1, a2); }
