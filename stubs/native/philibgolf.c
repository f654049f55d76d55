/*
 * Stand-in for libphilibgolf, the native library behind com.plugin.NativeLib. Only the natives the
 * Java code calls are here. Each answers by calling back NativeLib.evntBcst2App / evntBcst2Dev
 * with the broadcasts com.plugin.Main's receiver acts on:
 *   SEND_TO_BLe  "<UUID>|<name>|<uuid>|</UUID>" (the sensor's UUIDs), "<CMD>|CONNECT|</CMD>",
 *                "<CMD>|DISCONNECT|</CMD>";
 *   SEND_TO_DEV  "<CMD>|<name>|</CMD>" with the sensor command bytes, written to the sensor;
 *   SEND_TO_APP  "<BTST>|LANVAZO_<state>|…</BTST>" for the BLE events it is told of, and the
 *                battery, firmware and wake-up replies it decodes from the sensor's frames.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static void toApp(JNIEnv *env, jobject o, const char *action, const char *content)
{
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, o), "evntBcst2App",
                                      "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    (*env)->CallObjectMethod(env, o, m, (*env)->NewStringUTF(env, action), (*env)->NewStringUTF(env, content));
}

static void toDev(JNIEnv *env, jobject o, const char *content, const unsigned char *cmd, int n)
{
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, o), "evntBcst2Dev",
                                      "(Ljava/lang/String;Ljava/lang/String;[BI)Ljava/lang/String;");
    jbyteArray b = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, b, 0, n, (const jbyte *)cmd);
    (*env)->CallObjectMethod(env, o, m, (*env)->NewStringUTF(env, "SEND_TO_DEV"), (*env)->NewStringUTF(env, content), b, n);
}

#define NL(ret, name) JNIEXPORT ret JNICALL Java_com_plugin_NativeLib_##name

NL(void, startPlugin__Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2)(JNIEnv *env, jobject o, jstring s1, jstring s2, jstring s3)
{
    const char *a = (*env)->GetStringUTFChars(env, s1, NULL), *b = (*env)->GetStringUTFChars(env, s2, NULL),
               *c = (*env)->GetStringUTFChars(env, s3, NULL);
    char s[256];
    snprintf(s, sizeof s, "<PLUGIN>|STARTED|%s|%s|%s|</PLUGIN>", a, b, c);
    (*env)->ReleaseStringUTFChars(env, s1, a);
    (*env)->ReleaseStringUTFChars(env, s2, b);
    (*env)->ReleaseStringUTFChars(env, s3, c);
    toApp(env, o, "SEND_TO_APP", s);
}

NL(void, getLibraryVersion)(JNIEnv *env, jobject o) { toApp(env, o, "SEND_TO_APP", "<LIB_VERSION>|1.0.0|</LIB_VERSION>"); }

NL(void, getUUIDBLeString)(JNIEnv *env, jobject o)
{
    toApp(env, o, "SEND_TO_BLe", "<UUID>|ADVERTISED_SERVICE_UUID|0783B03E-8535-B5A0-7140-000037313039|</UUID>");
    toApp(env, o, "SEND_TO_BLe", "<UUID>|GENERIC_SERVICE_UUID|0783B03E-8535-B5A0-7140-A304D2495CB7|</UUID>");
    toApp(env, o, "SEND_TO_BLe", "<UUID>|CHARACTERISTIC_UUID_SERVER_TX_DATA|0783B03E-8535-B5A0-7140-A304D2495CB8|</UUID>");
    toApp(env, o, "SEND_TO_BLe", "<UUID>|CHARACTERISTIC_UUID_SERVER_RX_DATA|0783B03E-8535-B5A0-7140-A304D2495CBA|</UUID>");
    toApp(env, o, "SEND_TO_BLe", "<UUID>|CHARACTERISTIC_UUID_FLOW_CONTROL|0783B03E-8535-B5A0-7140-A304D2495CB9|</UUID>");
}

NL(void, cmdConnectBLe)(JNIEnv *env, jobject o) { toApp(env, o, "SEND_TO_BLe", "<CMD>|CONNECT|</CMD>"); }
NL(void, cmdDisconnectBLe)(JNIEnv *env, jobject o) { toApp(env, o, "SEND_TO_BLe", "<CMD>|DISCONNECT|</CMD>"); }

NL(void, cmdStop)(JNIEnv *env, jobject o)
{
    static const unsigned char c[] = {0xF7, 0x42, 0x01, 0x00};
    toDev(env, o, "<CMD>|STOP|</CMD>", c, 4);
}

NL(void, cmdOrientation)(JNIEnv *env, jobject o)
{
    static const unsigned char c[] = {0xF7, 0x9B, 0x01, 0x00};
    toDev(env, o, "<CMD>|ORIENTATION|</CMD>", c, 4);
}

/* the club id as PluginMain passes it; "PT" plays with byte 3 = 00, as GolfinAgent does */
NL(void, cmdStartPlay)(JNIEnv *env, jobject o, jstring params)
{
    const char *p = (*env)->GetStringUTFChars(env, params, NULL);
    unsigned char c[] = {0xF7, 0x20, 0x02, strcmp(p, "PT") ? 0x01 : 0x00, 0x00};
    char s[128];
    snprintf(s, sizeof s, "<CMD>|START_PLAY|%s|</CMD>", p);
    (*env)->ReleaseStringUTFChars(env, params, p);
    toDev(env, o, s, c, 5);
}

NL(void, getDeviceInfo)(JNIEnv *env, jobject o)
{
    static const unsigned char c[] = {0xF7, 0x71, 0x01, 0x00};
    toDev(env, o, "<CMD>|DEVICE_INFO|</CMD>", c, 4);
}

NL(void, getBatteryLevel)(JNIEnv *env, jobject o)
{
    static const unsigned char c[] = {0xF7, 0x05, 0x01, 0x00};
    toDev(env, o, "<CMD>|BATTERY_LEVEL|</CMD>", c, 4);
}

NL(void, wakeupDevice)(JNIEnv *env, jobject o)
{
    static const unsigned char c[] = {0xF7, 0x94, 0x01, 0x00};
    toDev(env, o, "<CMD>|WAKE_UP|</CMD>", c, 4);
}

/* joins the sensor's notifications into F7 frames and reports battery, firmware and wake-up replies */
NL(void, loadRawData)(JNIEnv *env, jobject o, jbyteArray data, jint len)
{
    static unsigned char buf[512];
    static int n;
    char s[64];
    int l;
    if (len > (int)sizeof buf - n) n = 0;
    (*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *)buf + n);
    n += len;
    while (n > 0) {
        if (buf[0] != 0xF7) { memmove(buf, buf + 1, --n); continue; }
        if (n < 3 || n < 3 + buf[2]) break;
        l = buf[2];
        s[0] = 0;
        if (buf[1] == 0x06 && l >= 1) snprintf(s, sizeof s, "<REPLY_BATTERY>|%d|</REPLY_BATTERY>", buf[3]);
        if (buf[1] == 0x72) snprintf(s, sizeof s, "<REPLY_DEVICE_INFO>|%.*s|</REPLY_DEVICE_INFO>", l, (char *)buf + 3);
        if (buf[1] == 0x93) snprintf(s, sizeof s, "<IND_WAKEUP>|</IND_WAKEUP>");
        if (s[0]) toApp(env, o, "SEND_TO_APP", s);
        n -= 3 + l;
        memmove(buf, buf + 3 + l, n);
    }
}

/* BLE events (EventID 2001-2006) as <BTST> states; the server firmware id (1016) as <FW_SERVER> */
NL(void, evntBcst2Lib)(JNIEnv *env, jobject o, jint type, jint id, jstring tag, jstring msg)
{
    static const char *states[] = {"SCANNING", "FOUND", "NOT_FOUND", "CONNECTING", "CONNECTED", "DISCONNECTED"};
    const char *m = (*env)->GetStringUTFChars(env, msg, NULL);
    char s[256];
    s[0] = 0;
    if (id >= 2001 && id <= 2006)
        snprintf(s, sizeof s, "<BTST>|LANVAZO_%s|%s%s</BTST>", states[id - 2001], m, m[0] ? "|" : "");
    else if (id == 1016)
        snprintf(s, sizeof s, "<FW_SERVER>|%s|</FW_SERVER>", m);
    (*env)->ReleaseStringUTFChars(env, msg, m);
    if (s[0]) toApp(env, o, "SEND_TO_APP", s);
}
