/*
 * Stand-in for libswinganalyzerlib, the closed native swing analyzer behind
 * com.lanvazo.golfinunityplugin.jni.SwingAnalyzer. Only the natives the Java code calls are here.
 *
 * It keeps what it is set and works on the 12-byte samples rawDataLoad is given: six big-endian
 * int16, acceleration x/y/z in mg, then gyro x/y/z in dps, 100 samples a second. x runs along the
 * shaft, z is the swing-plane axis. Same samples in, same codes and results out.
 *
 * Swing (any mode other than NO_MOTION, PEDO, PEDOTEST, BUTTON, ORIENTATION):
 *   still sample: |a| within 100 mg of 1000 mg and |g| < 10 dps. Any other sample restarts the count.
 *   1001 address at addrFrames/2 still samples, 1002 ready at addrFrames (setAddressAngle's frame
 *   number, 70 by default);
 *   after ready, |g| > 10 x tlvGyro dps or |a| off 1000 mg by more than 1000 x tlvAccel mg
 *   (setTlvStart's two values, 0.5 and 10 by default) gives 1006 swing start;
 *   the first |g| peak of at least 25 x tlvLimit dps (setTlvLimit, 20 by default) is the impact:
 *   1010 on the sample after the peak;
 *   a twelve-zero-byte sample ends the swing: after an impact it marks the finish, before one the
 *   swing fails (1007), as it does when the swing fills the frame store.
 * Step (mode "PEDO"): 3001 when |a| rises to 1300 mg or more after being under 1100 mg.
 * Device test ("PEDOTEST"): 3002 on every sample. NO_MOTION: 9001 for a sample that is not still.
 * startAnalyzeSwing: the first call after clearFrames is level 1 (10, or 11 without an impact),
 * the next level 2 (20, or 21 without an impact and a finish).
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAXF 1024
#define DT 0.01f
#define D2R 0.0174533f
#define R_HAND 0.6f
#define R_HEAD 1.6f

typedef struct { float a[3], g[3], rot[3], q[4]; int phase; } Frame;
typedef struct { char club[16], name[32]; float v; } Param;

static Frame fr[MAXF], cur, prev;               /* kept frames: [0] the ready sample, then the swing */
static int nf, phase, still, swingStart = -1, top = -1, impact = -1, finish = -1, level, state, swings, samples;
static int addrFrames = 70, stepArmed = 1, left, practice, devMode;
static float tlvAccel = 0.5f, tlvGyro = 10.0f, tlvLimit = 20.0f, targetDist;
static char club[16] = "D1", clubType[8] = "T", device[16], apiLog[2048];
static Param clubParams[1024], ballParams[1024];
static int nClub, nBall;

static void str(JNIEnv *env, jstring s, char *dst, int n)
{
    const char *c;
    dst[0] = 0;
    if (s == NULL) return;
    c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(dst, n, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

static float mag(const float *v) { return sqrtf(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]); }

static int isStill(const Frame *f) { return fabsf(mag(f->a) - 1000) < 100 && mag(f->g) < 10; }

/* angle of axis i above the horizontal, degrees */
static float tilt(const Frame *f, int i)
{
    float m = mag(f->a), s = m > 0 ? f->a[i] / m : 0;
    return asinf(s > 1 ? 1 : s < -1 ? -1 : s) / D2R;
}

/* keeps the current sample with its rotation (degrees) and attitude since the ready sample */
static void keep(void)
{
    Frame *f = &fr[nf], *p = &fr[nf > 0 ? nf - 1 : 0];
    float w[3], th, s, d[4];
    int i;
    *f = cur;
    f->phase = phase;
    if (nf == 0) {
        f->rot[0] = f->rot[1] = f->rot[2] = 0;
        f->q[0] = 1; f->q[1] = f->q[2] = f->q[3] = 0;
        nf = 1;
        return;
    }
    for (i = 0; i < 3; i++) { f->rot[i] = p->rot[i] + cur.g[i] * DT; w[i] = cur.g[i] * DT * D2R; }
    th = mag(w);
    s = th > 0 ? sinf(th / 2) / th : 0.5f;
    d[0] = cosf(th / 2); d[1] = w[0] * s; d[2] = w[1] * s; d[3] = w[2] * s;
    f->q[0] = p->q[0] * d[0] - p->q[1] * d[1] - p->q[2] * d[2] - p->q[3] * d[3];
    f->q[1] = p->q[0] * d[1] + p->q[1] * d[0] + p->q[2] * d[3] - p->q[3] * d[2];
    f->q[2] = p->q[0] * d[2] - p->q[1] * d[3] + p->q[2] * d[0] + p->q[3] * d[1];
    f->q[3] = p->q[0] * d[3] + p->q[1] * d[2] - p->q[2] * d[1] + p->q[3] * d[0];
    nf++;
}

static int swing(int zero)
{
    float gm = mag(cur.g);
    int i;
    switch (phase) {
    case 0:                                             /* addressing */
        if (zero || !isStill(&cur)) { still = 0; return 0; }
        if (++still == addrFrames / 2) return 1001;
        if (still < addrFrames) return 0;
        phase = 1; nf = 0; keep();
        return 1002;
    case 1:                                             /* ready */
        if (zero) return 0;
        if (gm <= tlvGyro * 10 && fabsf(mag(cur.a) - 1000) <= tlvAccel * 1000) { nf = 0; keep(); return 0; }
        phase = 2; swingStart = nf; swings++; keep();
        return 1006;
    case 2:                                             /* swinging */
        if (zero || nf == MAXF) { phase = 0; still = 0; return 1007; }
        keep();
        if (nf - 3 >= swingStart && mag(fr[nf - 2].g) >= tlvLimit * 25 && mag(fr[nf - 2].g) > gm
                && mag(fr[nf - 2].g) >= mag(fr[nf - 3].g)) {
            impact = nf - 2;
            for (top = i = swingStart; i < impact; i++) if (mag(fr[i].g) < mag(fr[top].g)) top = i;
            phase = 3;
            return 1010;
        }
        return 0;
    case 3:                                             /* follow-through */
        if (zero) { finish = nf - 1; phase = 4; return 0; }
        if (nf < MAXF) keep();
        return 0;
    }
    return 0;                                           /* done: waits for clearFrames */
}

static jfloatArray floats(JNIEnv *env, const float *v, int n)
{
    jfloatArray a = (*env)->NewFloatArray(env, n);
    (*env)->SetFloatArrayRegion(env, a, 0, n, v);
    return a;
}

static jintArray ints(JNIEnv *env, const int *v, int n)
{
    jintArray a = (*env)->NewIntArray(env, n);
    (*env)->SetIntArrayRegion(env, a, 0, n, v);
    return a;
}

static float param(Param *t, int n, const char *c, const char *name)
{
    int i;
    for (i = 0; i < n; i++) if (!strcmp(t[i].club, c) && !strcmp(t[i].name, name)) return t[i].v;
    return 0;
}

static void setParam(JNIEnv *env, Param *t, int *n, jstring c, float v, jstring name)
{
    Param p;
    int i;
    str(env, c, p.club, sizeof p.club);
    str(env, name, p.name, sizeof p.name);
    p.v = v;
    for (i = 0; i < *n && (strcmp(t[i].club, p.club) || strcmp(t[i].name, p.name)); i++) ;
    if (i < 1024) { t[i] = p; if (i == *n) (*n)++; }
}

/* [0] linear, [1] angular part of the head speed (m/s), face (roll about the shaft), attack (from the
   off-shaft acceleration at impact), path (deg), tempo, backtop (deg), back time, down time (s),
   hand (1 right, 2 left) */
static void results(float *r)
{
    float face = 0, path = 0, w;
    int i;
    memset(r, 0, 10 * sizeof(float));
    r[9] = left ? 2 : 1;
    if (impact < 0) return;
    w = mag(fr[impact].g) * D2R;
    for (i = 0; i <= impact; i++) { face += fr[i].g[0] * DT; path += fr[i].g[1] * DT; }
    r[0] = w * R_HAND;
    r[1] = w * (R_HEAD - R_HAND);
    r[2] = left ? -face : face;
    r[3] = atan2f(fr[impact].a[1], fabsf(fr[impact].a[0])) / D2R;
    r[4] = left ? -path : path;
    r[6] = fabsf(fr[top].rot[2] - fr[swingStart].rot[2]);
    r[7] = (top - swingStart) * DT;
    r[8] = (impact - top) * DT;
    r[5] = r[8] > 0 ? r[7] / r[8] : 0;
}

/* one row of width w of the per-frame arrays */
static void row(int w, int i, float *o)
{
    Frame *f = &fr[i];
    float th = f->rot[2] * D2R, m = mag(f->a);
    int j, v;
    switch (w) {
    case 7:  o[0] = i; for (j = 0; j < 3; j++) { o[1 + j] = f->a[j] / 1000; o[4 + j] = f->g[j]; } break;
    case 4:  memcpy(o, f->q, sizeof f->q); break;
    case 6:  o[0] = R_HEAD * sinf(th); o[2] = -R_HEAD * cosf(th); o[3] = R_HAND * sinf(th); o[5] = -R_HAND * cosf(th); break;
    case 32: for (j = 0; j < 3; j++) o[j] = o[3 + j] = f->a[j] / 1000, o[6 + j] = o[9 + j] = f->g[j]; break;
    case 2:  o[0] = m / 1000; o[1] = mag(f->g); break;
    case 1:  o[0] = f->rot[2]; break;
    case 3:  memcpy(o, f->rot, sizeof f->rot); break;
    case 31:                                            /* dev-mode log row */
        o[1] = i; o[2] = swings; o[3] = f->phase;
        for (j = 0; j < 3; j++) {
            v = (short)f->a[j]; o[4 + 2 * j] = (v >> 8) & 0xFF; o[5 + 2 * j] = v & 0xFF;
            v = (short)f->g[j]; o[10 + 2 * j] = (v >> 8) & 0xFF; o[11 + 2 * j] = v & 0xFF;
        }
        for (j = 0; j < 3; j++) o[16 + j] = o[19 + j] = f->a[j], o[22 + j] = o[25 + j] = f->g[j], o[28 + j] = m > 0 ? f->a[j] / m : 0;
        break;
    }
}

static jfloatArray frames(JNIEnv *env, int w)
{
    float *v = calloc(nf * w + 1, sizeof(float));
    jfloatArray a;
    int i;
    for (i = 0; i < nf; i++) row(w, i, v + i * w);
    a = floats(env, v, nf * w);
    free(v);
    return a;
}

#define SA(ret, name) JNIEXPORT ret JNICALL Java_com_lanvazo_golfinunityplugin_jni_SwingAnalyzer_##name

SA(void, setStateOfAnalyser)(JNIEnv *env, jclass c, jint s) { state = s; }
SA(jint, getStateOfAnalyser)(JNIEnv *env, jclass c) { return state; }
SA(void, setDevMode)(JNIEnv *env, jclass c, jint m, jstring d) { devMode = m; }
SA(void, setClubId)(JNIEnv *env, jclass c, jstring s) { str(env, s, club, sizeof club); }
SA(void, setClubType)(JNIEnv *env, jclass c, jstring s) { str(env, s, clubType, sizeof clubType); }
SA(void, setDeviceName)(JNIEnv *env, jclass c, jstring s) { str(env, s, device, sizeof device); }
SA(void, setTargetDistance)(JNIEnv *env, jclass c, jfloat d) { targetDist = d; }
SA(void, setPracticeMode)(JNIEnv *env, jclass c, jboolean p) { practice = p; }
SA(void, setTlvStart)(JNIEnv *env, jclass c, jstring m, jfloat f1, jfloat f2) { tlvAccel = f1; tlvGyro = f2; }
SA(void, setTlvLimit)(JNIEnv *env, jclass c, jstring m, jfloat f1) { tlvLimit = f1; }
SA(void, setAddressAngle)(JNIEnv *env, jclass c, jstring d, jint frames, jint head) { addrFrames = frames; }

SA(void, setHandedness)(JNIEnv *env, jclass c, jstring s)
{
    char h[16];
    str(env, s, h, sizeof h);
    if (!strcmp(h, "LEFT") || !strcmp(h, "RIGHT") || !strcmp(h, "NONE")) left = !strcmp(h, "LEFT");
}

SA(void, setParamClub)(JNIEnv *env, jclass c, jstring f, jint i, jfloat v, jstring n) { setParam(env, clubParams, &nClub, f, v, n); }
SA(void, setParamBall)(JNIEnv *env, jclass c, jstring f, jint i, jfloat v, jstring n) { setParam(env, ballParams, &nBall, f, v, n); }

SA(jfloat, getParamClub)(JNIEnv *env, jclass c, jstring k, jstring n)
{
    char a[16], b[32];
    str(env, k, a, sizeof a); str(env, n, b, sizeof b);
    return param(clubParams, nClub, a, b);
}

SA(jfloat, getParamBall)(JNIEnv *env, jclass c, jstring k, jstring n)
{
    char a[16], b[32];
    str(env, k, a, sizeof a); str(env, n, b, sizeof b);
    return param(ballParams, nBall, a, b);
}

/* the local set reaches this stand-in through setParamClub/Ball from the Java side; none is built in */
SA(void, setParamLCL)(JNIEnv *env, jclass c, jstring e) { }

SA(jint, rawDataLoad)(JNIEnv *env, jclass c, jbyteArray arr, jstring mode, jstring hand, jboolean isLog)
{
    jbyte b[12];
    char m[16];
    int i, zero = 1, code = 0;
    float am;
    (*env)->GetByteArrayRegion(env, arr, 0, 12, b);
    for (i = 0; i < 3; i++) {
        cur.a[i] = (short)(((b[2 * i] & 0xFF) << 8) | (b[2 * i + 1] & 0xFF));
        cur.g[i] = (short)(((b[2 * i + 6] & 0xFF) << 8) | (b[2 * i + 7] & 0xFF));
    }
    for (i = 0; i < 12; i++) if (b[i]) zero = 0;
    str(env, mode, m, sizeof m);
    am = mag(cur.a);
    if (!strcmp(m, "NO_MOTION")) code = isStill(&cur) ? 9002 : 9001;
    else if (!strcmp(m, "PEDO")) {
        if (stepArmed && am >= 1300) { code = 3001; stepArmed = 0; }
        else if (am < 1100) stepArmed = 1;
    }
    else if (!strcmp(m, "PEDOTEST")) code = 3002;
    else if (strcmp(m, "BUTTON") && strcmp(m, "ORIENTATION")) code = swing(zero);
    if (code && code < 3000 && strlen(apiLog) < sizeof apiLog - 16)
        sprintf(apiLog + strlen(apiLog), " %d@%d", code, samples);
    prev = cur;
    samples++;
    return code;
}

SA(jint, startAnalyzeSwing)(JNIEnv *env, jclass c, jstring model, jboolean isLog)
{
    state = ++level == 1 ? (impact >= 0 ? 10 : 11) : (impact >= 0 && finish >= 0 ? 20 : 21);
    return state;
}

JNIEXPORT void JNICALL Java_com_lanvazo_golfinunityplugin_jni_SwingAnalyzer_clearFrames(JNIEnv *env, jobject o)
{
    nf = phase = still = level = state = samples = 0;
    swingStart = top = impact = finish = -1;
}

SA(jfloatArray, getShotResultData)(JNIEnv *env, jclass c) { float r[10]; results(r); return floats(env, r, 10); }
SA(jfloatArray, getShotResultDataByType)(JNIEnv *env, jclass c, jstring t) { float r[10]; results(r); return floats(env, r, 10); }

/* head speed (m/s) at impact, on the sample before it, and averaged over the downswing */
SA(jfloatArray, getShotSpeedData)(JNIEnv *env, jclass c)
{
    float s[3] = {0, 0, 0};
    int i;
    if (impact > 0) {
        s[0] = mag(fr[impact].g) * D2R * R_HEAD;
        s[1] = mag(fr[impact - 1].g) * D2R * R_HEAD;
        for (i = top; i <= impact; i++) s[2] += mag(fr[i].g) * D2R * R_HEAD / (impact - top + 1);
    }
    return floats(env, s, 3);
}

/* speed (A s + B s^2 + C s^3 + D of the head speed s with the club's ball params, 1.45 s when none
   is set), back spin, side spin (rpm), vertical, horizontal launch (deg) */
SA(jfloatArray, getBallResultData)(JNIEnv *env, jclass c)
{
    float r[10], b[5] = {0, 0, 0, 0, 0}, k[4], s;
    const char *names[4] = {"coefABSpeed__", "coefBBSpeed__", "coefCBSpeed__", "coefDBSpeed__"};
    int i;
    results(r);
    if (impact >= 0) {
        s = r[0] + r[1];
        for (i = 0; i < 4; i++) k[i] = param(ballParams, nBall, club, names[i]);
        b[0] = k[0] || k[1] || k[2] || k[3] ? ((k[2] * s + k[1]) * s + k[0]) * s + k[3] : 1.45f * s;
        b[1] = 40 * b[0];
        b[2] = 100 * (r[2] - r[4]);
        b[3] = 12 + 0.5f * r[3];
        b[4] = 0.75f * r[2] + 0.25f * r[4];
    }
    return floats(env, b, 5);
}

SA(jintArray, getKeyPositions)(JNIEnv *env, jclass c)
{
    int k[4] = {nf > 0 ? 0 : -1, top, impact, finish};
    return ints(env, k, 4);
}

/* shaft, inserted, lean (deg) of the last sample */
SA(jintArray, getReady)(JNIEnv *env, jclass c)
{
    int k[3] = {(int)tilt(&cur, 0), (int)tilt(&cur, 1), (int)tilt(&cur, 2)};
    return ints(env, k, 3);
}

SA(jintArray, getAddressing)(JNIEnv *env, jclass c)
{
    int k[3] = {(int)tilt(&cur, 0), (int)tilt(&cur, 1), (int)tilt(&cur, 2)};
    return ints(env, k, 3);
}

/* inserted, shaft, lean */
SA(jfloatArray, getOrientationAngle)(JNIEnv *env, jclass c)
{
    float o[3] = {tilt(&cur, 1), tilt(&cur, 0), tilt(&cur, 2)};
    return floats(env, o, 3);
}

SA(jfloatArray, getRotationMagn)(JNIEnv *env, jclass c) { return floats(env, cur.g, 3); }

/* degrees turned about the shaft in the last sample; 0 under 5 dps */
SA(jfloat, getRotationAngle)(JNIEnv *env, jclass c) { return fabsf(cur.g[0]) < 5 ? 0 : cur.g[0] * DT; }

SA(jint, getPreAddrAngle)(JNIEnv *env, jclass c) { return (int)tilt(&cur, 0); }

/* swing-plane angle since the ready sample */
SA(jfloat, getHeadArc)(JNIEnv *env, jclass c) { return phase > 0 && nf > 0 ? fr[nf - 1].rot[2] : 0; }

/* swing-plane angle since the swing start, while the club swings */
SA(jfloat, getArcAngle)(JNIEnv *env, jclass c) { return phase == 2 ? fr[nf - 1].rot[2] - fr[swingStart].rot[2] : 0; }

SA(jfloatArray, getArcXYZ)(JNIEnv *env, jclass c)
{
    float o[6] = {0, 0, 0, 0, 0, 0};
    if (nf > 0) row(6, nf - 1, o);
    return floats(env, o, 3);
}

SA(jfloatArray, getArcDEG)(JNIEnv *env, jclass c)
{
    float o[3] = {0, 0, 0};
    if (nf > 0) memcpy(o, fr[nf - 1].rot, sizeof o);
    return floats(env, o, 3);
}

/* accel (g), gyro (dps), change since the previous sample (mg, dps) */
SA(jfloatArray, getDataDeviceTest)(JNIEnv *env, jclass c)
{
    float d[12];
    int i;
    for (i = 0; i < 3; i++) {
        d[i] = cur.a[i] / 1000; d[3 + i] = cur.g[i];
        d[6 + i] = fabsf(cur.a[i] - prev.a[i]); d[9 + i] = fabsf(cur.g[i] - prev.g[i]);
    }
    return floats(env, d, 12);
}

SA(jfloatArray, getRawData)(JNIEnv *env, jclass c) { return frames(env, 7); }
SA(jfloatArray, getShotQuaternionPositions)(JNIEnv *env, jclass c) { return frames(env, 4); }
SA(jfloatArray, getShotBothPositions)(JNIEnv *env, jclass c) { return frames(env, 6); }
SA(jfloatArray, getShotFrameLog)(JNIEnv *env, jclass c) { return frames(env, 32); }
SA(jfloatArray, getShotMotionMagnitude)(JNIEnv *env, jclass c) { return frames(env, 2); }
SA(jfloatArray, getShotArcAngle)(JNIEnv *env, jclass c) { return frames(env, 1); }
SA(jfloatArray, getShotRotation)(JNIEnv *env, jclass c) { return frames(env, 3); }
SA(jfloatArray, getPcktDevMode)(JNIEnv *env, jclass c) { return frames(env, 31); }

SA(jobjectArray, getDataDevMode)(JNIEnv *env, jclass c)
{
    jobjectArray a = (*env)->NewObjectArray(env, nf, (*env)->FindClass(env, "[F"), NULL);
    float o[31];
    int i;
    for (i = 0; i < nf; i++) {
        memset(o, 0, sizeof o);
        row(31, i, o);
        (*env)->SetObjectArrayElement(env, a, i, floats(env, o, 31));
    }
    return a;
}

SA(void, logDevMode)(JNIEnv *env, jclass c)
{
    if (devMode == 90)
        printf("SwingAnalyzer dev log: %d frames, keys 0 %d %d %d\n", nf, top, impact, finish), fflush(stdout);
}

/* what it was set and the codes given (code@sample since clearFrames) since the last call */
SA(jstring, getAPILogNative)(JNIEnv *env, jclass c)
{
    char s[2300];
    snprintf(s, sizeof s, "SA: club %s/%s, hand %s, target %.1f, practice %d, dev mode %d, device %s, codes:%s",
             club, clubType, left ? "LEFT" : "RIGHT", targetDist, practice, devMode, device, apiLog);
    apiLog[0] = 0;
    return (*env)->NewStringUTF(env, s);
}
