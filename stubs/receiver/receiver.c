/*
 * Stand-in for the native library "receiver" that MainActivity loads, answering RustBridge's two
 * JNI functions with the JSON that ContentHandler and MainActivity read.
 *
 * action(name):
 *   "first_start"        resets the state; Image on (0,0,128), one whole-area button "start"; no Bluetooth
 *   "start"              resets the state; Image on (0,0,0), buttons "debug" (left half) and
 *                        "external:https://example.org/" (right half); Bluetooth on
 *   "debug"              flips the debug flag; on: Debug content in the last payload's colour
 *                        (64,64,64 before any), off: the "start" screen without a reset; Bluetooth on
 *   "bluetooth_disabled" Image on (200,0,0), one whole-area button "openBluetoothSettings"; no Bluetooth
 *   "bluetooth_timeout"  Image on (255,160,0), one whole-area button "start"; Bluetooth on
 *   anything else        "unchanged"
 * parsePayload(uuid, rssi, buffer of 27 bytes): counts the payload and adds its RSSI; the same bytes
 *   as the previous payload answer "unchanged", else Color content (Debug while the flag is on) from
 *   bytes 0, 1, 2, the effects led and vibration from bits 0 and 1 of byte 3, an Image overlay when
 *   bit 2 is set, and "proven" (the count) and "rssi_avg" (the RSSI sum / count).
 * Buttons are in percent of the image area.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define PAYLOAD 27
#define SPLASH "RELIGHT_Splash.png"
#define WHOLE(action) "{\"x\":0,\"y\":0,\"width\":100,\"height\":100,\"action\":\"" action "\"}"

static int debug;
static int has_previous;
static unsigned char previous[PAYLOAD];
static long proven;
static long rssi_sum;

static void reset(void) {
    debug = 0;
    has_previous = 0;
    proven = 0;
    rssi_sum = 0;
}

static jstring image(JNIEnv *env, int red, int green, int blue, const char *buttons, int bluetooth) {
    char json[512];
    snprintf(json, sizeof json,
             "{\"content\":{\"type\":\"Image\",\"filename\":\"" SPLASH "\",\"red\":%d,\"green\":%d,\"blue\":%d,"
             "\"alpha\":255,\"buttons\":[%s]},\"bluetooth\":%s}",
             red, green, blue, buttons, bluetooth ? "true" : "false");
    return (*env)->NewStringUTF(env, json);
}

static jstring start_screen(JNIEnv *env) {
    return image(env, 0, 0, 0,
                 "{\"x\":0,\"y\":0,\"width\":50,\"height\":100,\"action\":\"debug\"},"
                 "{\"x\":50,\"y\":0,\"width\":50,\"height\":100,\"action\":\"external:https://example.org/\"}", 1);
}

JNIEXPORT jstring JNICALL Java_de_wellavel_relight_RustBridge_action(JNIEnv *env, jobject bridge, jstring name) {
    const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
    char action[64];
    snprintf(action, sizeof action, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, name, chars);

    if (strcmp(action, "first_start") == 0) {
        reset();
        return image(env, 0, 0, 128, WHOLE("start"), 0);
    }
    if (strcmp(action, "start") == 0) {
        reset();
        return start_screen(env);
    }
    if (strcmp(action, "debug") == 0) {
        debug = !debug;
        if (!debug)
            return start_screen(env);
        char json[128];
        snprintf(json, sizeof json, "{\"content\":{\"type\":\"Debug\",\"red\":%d,\"green\":%d,\"blue\":%d},\"bluetooth\":true}",
                 has_previous ? previous[0] : 64, has_previous ? previous[1] : 64, has_previous ? previous[2] : 64);
        return (*env)->NewStringUTF(env, json);
    }
    if (strcmp(action, "bluetooth_disabled") == 0)
        return image(env, 200, 0, 0, WHOLE("openBluetoothSettings"), 0);
    if (strcmp(action, "bluetooth_timeout") == 0)
        return image(env, 255, 160, 0, WHOLE("start"), 1);
    return (*env)->NewStringUTF(env, "unchanged");
}

JNIEXPORT jstring JNICALL Java_de_wellavel_relight_RustBridge_parsePayload(JNIEnv *env, jobject bridge, jstring uuid,
                                                                           jint rssi, jobject buffer) {
    const unsigned char *bytes = (*env)->GetDirectBufferAddress(env, buffer);
    proven++;
    rssi_sum += rssi;
    if (has_previous && memcmp(bytes, previous, PAYLOAD) == 0)
        return (*env)->NewStringUTF(env, "unchanged");
    memcpy(previous, bytes, PAYLOAD);
    has_previous = 1;

    char json[512];
    snprintf(json, sizeof json,
             "{\"content\":{\"type\":\"%s\",\"red\":%d,\"green\":%d,\"blue\":%d},"
             "\"effect\":{\"led\":%s,\"vibration\":%s},%s\"bluetooth\":true,\"proven\":%ld,\"rssi_avg\":%.2f}",
             debug ? "Debug" : "Color", bytes[0], bytes[1], bytes[2],
             bytes[3] & 1 ? "true" : "false", bytes[3] & 2 ? "true" : "false",
             bytes[3] & 4 ? "\"overlay\":{\"type\":\"Image\",\"filename\":\"" SPLASH "\"}," : "",
             proven, (double) rssi_sum / proven);
    return (*env)->NewStringUTF(env, json);
}
