/*
 * Stand-in for the native secure keyboard library iProtectSZRCB (not available here), loaded by
 * CKbdJniLib and AlgUtils. Sessions are keyed by name and counted; every setting is kept; a touch
 * on the keyboard surface picks a key from a 4x3 grid (1-9, delete, 0, done). What leaves the
 * library (content, PIN content, encrypted PIN, cipher text) is derived with SHA-256 from the
 * session's input and the keys or codes given, never the plain input. Drawing calls do nothing.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "cn_zalreria_iprotect_plugin_CKbdJniLib.h"
#include "cn_zalreria_iprotect_utils_AlgUtils.h"

#define MAX_SESSIONS 16
#define MAX_INPUT 64
#define TEXT 512
#define KEY_NONE (-1)
#define KEY_DONE 1
#define KEY_PRESSED 0
#define KEY_FULL 524289

typedef struct {
    int refs;
    char name[128];
    char input[MAX_INPUT + 1];
    int len;
    short maxLength, minLength, finishMode, kbdMode, mode, randomType, kbdStyle, kbdType, switchMode;
    int contentType, width, height, portrait, surface, popMode, random, vibrator;
    char accepts[TEXT], algorithm[TEXT], dictionary[TEXT], hashRandom[TEXT], factor[TEXT];
    char modulus[TEXT], appModulus[TEXT], ecc[TEXT];
    unsigned char challenge[TEXT];
    int challengeLen;
    char lastError[128];
} Session;

static Session sessions[MAX_SESSIONS];

/* ---- SHA-256 ---- */
typedef struct { uint32_t h[8]; unsigned char buf[64]; uint64_t total; size_t used; } Sha;
static const uint32_t K[64] = {
    0x428a2f98,0x71374491,0xb5c0fbcf,0xe9b5dba5,0x3956c25b,0x59f111f1,0x923f82a4,0xab1c5ed5,
    0xd807aa98,0x12835b01,0x243185be,0x550c7dc3,0x72be5d74,0x80deb1fe,0x9bdc06a7,0xc19bf174,
    0xe49b69c1,0xefbe4786,0x0fc19dc6,0x240ca1cc,0x2de92c6f,0x4a7484aa,0x5cb0a9dc,0x76f988da,
    0x983e5152,0xa831c66d,0xb00327c8,0xbf597fc7,0xc6e00bf3,0xd5a79147,0x06ca6351,0x14292967,
    0x27b70a85,0x2e1b2138,0x4d2c6dfc,0x53380d13,0x650a7354,0x766a0abb,0x81c2c92e,0x92722c85,
    0xa2bfe8a1,0xa81a664b,0xc24b8b70,0xc76c51a3,0xd192e819,0xd6990624,0xf40e3585,0x106aa070,
    0x19a4c116,0x1e376c08,0x2748774c,0x34b0bcb5,0x391c0cb3,0x4ed8aa4a,0x5b9cca4f,0x682e6ff3,
    0x748f82ee,0x78a5636f,0x84c87814,0x8cc70208,0x90befffa,0xa4506ceb,0xbef9a3f7,0xc67178f2};
#define ROR(x, n) (((x) >> (n)) | ((x) << (32 - (n))))

static void sha_block(Sha *s, const unsigned char *p) {
    uint32_t w[64], a, b, c, d, e, f, g, h, t1, t2;
    int i;
    for (i = 0; i < 16; i++)
        w[i] = (uint32_t)p[4 * i] << 24 | (uint32_t)p[4 * i + 1] << 16 | (uint32_t)p[4 * i + 2] << 8 | p[4 * i + 3];
    for (i = 16; i < 64; i++)
        w[i] = (ROR(w[i - 2], 17) ^ ROR(w[i - 2], 19) ^ (w[i - 2] >> 10)) + w[i - 7]
             + (ROR(w[i - 15], 7) ^ ROR(w[i - 15], 18) ^ (w[i - 15] >> 3)) + w[i - 16];
    a = s->h[0]; b = s->h[1]; c = s->h[2]; d = s->h[3]; e = s->h[4]; f = s->h[5]; g = s->h[6]; h = s->h[7];
    for (i = 0; i < 64; i++) {
        t1 = h + (ROR(e, 6) ^ ROR(e, 11) ^ ROR(e, 25)) + ((e & f) ^ (~e & g)) + K[i] + w[i];
        t2 = (ROR(a, 2) ^ ROR(a, 13) ^ ROR(a, 22)) + ((a & b) ^ (a & c) ^ (b & c));
        h = g; g = f; f = e; e = d + t1; d = c; c = b; b = a; a = t1 + t2;
    }
    s->h[0] += a; s->h[1] += b; s->h[2] += c; s->h[3] += d; s->h[4] += e; s->h[5] += f; s->h[6] += g; s->h[7] += h;
}

static void sha_init(Sha *s) {
    static const uint32_t iv[8] = {0x6a09e667,0xbb67ae85,0x3c6ef372,0xa54ff53a,0x510e527f,0x9b05688c,0x1f83d9ab,0x5be0cd19};
    memcpy(s->h, iv, sizeof(iv));
    s->total = 0;
    s->used = 0;
}

static void sha_update(Sha *s, const void *data, size_t n) {
    const unsigned char *p = data;
    s->total += n;
    while (n--) {
        s->buf[s->used++] = *p++;
        if (s->used == 64) { sha_block(s, s->buf); s->used = 0; }
    }
}

/* A field and a separator, so "ab"+"c" and "a"+"bc" hash differently. */
static void sha_field(Sha *s, const void *data, size_t n) {
    sha_update(s, data, n);
    sha_update(s, "\x1f", 1);
}

static void sha_final(Sha *s, unsigned char out[32]) {
    uint64_t bits = s->total * 8;
    unsigned char pad = 0x80, zero = 0, len[8];
    int i;
    sha_update(s, &pad, 1);
    while (s->used != 56) sha_update(s, &zero, 1);
    for (i = 0; i < 8; i++) len[i] = (unsigned char)(bits >> (56 - 8 * i));
    sha_update(s, len, 8);
    for (i = 0; i < 8; i++) {
        out[4 * i] = s->h[i] >> 24; out[4 * i + 1] = s->h[i] >> 16; out[4 * i + 2] = s->h[i] >> 8; out[4 * i + 3] = s->h[i];
    }
}

static void to_hex(const unsigned char *in, size_t n, char *out) {
    size_t i;
    for (i = 0; i < n; i++) sprintf(out + 2 * i, "%02x", in[i]);
    out[2 * n] = 0;
}

/* PKCS5-pads the text to a multiple of 16 and XORs it with a SHA-256 counter stream of the key. */
static size_t stream_encrypt(const unsigned char key[32], const char *text, size_t n, unsigned char *out) {
    size_t padded = (n / 16 + 1) * 16, i;
    unsigned char block[32];
    for (i = 0; i < padded; i++) {
        if (i % 32 == 0) {
            Sha s;
            uint32_t counter = (uint32_t)(i / 32);
            sha_init(&s);
            sha_field(&s, key, 32);
            sha_field(&s, &counter, sizeof(counter));
            sha_final(&s, block);
        }
        out[i] = (unsigned char)((i < n ? (unsigned char)text[i] : (unsigned char)(padded - n)) ^ block[i % 32]);
    }
    return padded;
}

/* ---- sessions ---- */
static Session *get(jint handle) {
    if (handle < 1 || handle > MAX_SESSIONS || sessions[handle - 1].refs == 0) return NULL;
    return &sessions[handle - 1];
}

static void copy_string(JNIEnv *env, jstring js, char *dst, size_t cap) {
    const char *c;
    dst[0] = 0;
    if (js == NULL) return;
    c = (*env)->GetStringUTFChars(env, js, NULL);
    strncpy(dst, c, cap - 1);
    dst[cap - 1] = 0;
    (*env)->ReleaseStringUTFChars(env, js, c);
}

static int is_hex(const char *s) {
    if (*s == 0) return 0;
    for (; *s; s++)
        if (!((*s >= '0' && *s <= '9') || (*s >= 'a' && *s <= 'f') || (*s >= 'A' && *s <= 'F'))) return 0;
    return 1;
}

/* The session's secret material: its input under the algorithm, challenge, hash seed and keys. */
static void session_digest(Session *s, const char *domain, const char *code, unsigned char out[32]) {
    Sha sha;
    sha_init(&sha);
    sha_field(&sha, domain, strlen(domain));
    sha_field(&sha, code, strlen(code));
    sha_field(&sha, s->algorithm, strlen(s->algorithm));
    sha_field(&sha, s->challenge, s->challengeLen);
    sha_field(&sha, s->hashRandom, strlen(s->hashRandom));
    sha_field(&sha, s->modulus, strlen(s->modulus));
    sha_field(&sha, s->input, s->len);
    sha_final(&sha, out);
}

#define FN(ret, name) JNIEXPORT ret JNICALL Java_cn_zalreria_iprotect_plugin_CKbdJniLib_##name
#define SETTER_S(name, field) FN(void, name)(JNIEnv *env, jobject o, jint h, jstring v) { \
    Session *s = get(h); if (s) copy_string(env, v, s->field, sizeof(s->field)); }
#define SETTER_I(name, type, field) FN(void, name)(JNIEnv *env, jobject o, jint h, type v) { \
    Session *s = get(h); if (s) s->field = v; }

FN(jint, createNativeSession)(JNIEnv *env, jobject o, jstring key) {
    char name[128];
    int i, free_slot = -1;
    copy_string(env, key, name, sizeof(name));
    for (i = 0; i < MAX_SESSIONS; i++) {
        if (sessions[i].refs > 0 && strcmp(sessions[i].name, name) == 0) {
            sessions[i].refs++;
            return i + 1;
        }
        if (sessions[i].refs == 0 && free_slot < 0) free_slot = i;
    }
    if (free_slot < 0) return -1;
    memset(&sessions[free_slot], 0, sizeof(Session));
    strcpy(sessions[free_slot].name, name);
    sessions[free_slot].refs = 1;
    sessions[free_slot].maxLength = 12;
    sessions[free_slot].minLength = 6;
    return free_slot + 1;
}

FN(void, destroyNativeSession)(JNIEnv *env, jobject o, jint h) {
    Session *s = get(h);
    if (s && --s->refs == 0) memset(s, 0, sizeof(Session));
}

SETTER_S(setNativeAccepts, accepts)
SETTER_S(setNativeAlgorithmCode, algorithm)
SETTER_S(setNativeDictionaryFilter, dictionary)
SETTER_S(setNativeHashRandom, hashRandom)
SETTER_S(setNativeKbdFactor, factor)
SETTER_I(setNativeContentType, jint, contentType)
SETTER_I(setNativeFinishMode, jshort, finishMode)
SETTER_I(setNativeKbdMode, jshort, kbdMode)
SETTER_I(setNativeMode, jshort, mode)
SETTER_I(setNativeKbdRandom, jboolean, random)
SETTER_I(setNativeKbdRandomType, jshort, randomType)
SETTER_I(setNativeKbdStyle, jshort, kbdStyle)
SETTER_I(setNativeKbdType, jshort, kbdType)
SETTER_I(setNativeKbdVibrator, jboolean, vibrator)
SETTER_I(setNativeMaxLength, jshort, maxLength)
SETTER_I(setNativeMinLength, jshort, minLength)
SETTER_I(setNativePopMode, jboolean, popMode)
SETTER_I(setNativeSwitchMode, jshort, switchMode)

FN(void, setNativeChallengeCode)(JNIEnv *env, jobject o, jint h, jbyteArray code) {
    Session *s = get(h);
    if (!s) return;
    s->challengeLen = 0;
    if (code == NULL) return;
    s->challengeLen = (*env)->GetArrayLength(env, code);
    if (s->challengeLen > TEXT) s->challengeLen = TEXT;
    (*env)->GetByteArrayRegion(env, code, 0, s->challengeLen, (jbyte *)s->challenge);
}

static jboolean set_key(JNIEnv *env, Session *s, jstring key, char *dst) {
    char value[TEXT];
    if (!s) return JNI_FALSE;
    copy_string(env, key, value, sizeof(value));
    if (!is_hex(value)) {
        strcpy(s->lastError, "public key is not hex");
        return JNI_FALSE;
    }
    strcpy(dst, value);
    s->lastError[0] = 0;
    return JNI_TRUE;
}

FN(jboolean, setNativePublicKeyModulus)(JNIEnv *env, jobject o, jint h, jstring key) {
    Session *s = get(h);
    return set_key(env, s, key, s ? s->modulus : NULL);
}

FN(jboolean, setNativePublicKeyAppModulus)(JNIEnv *env, jobject o, jint h, jstring key) {
    Session *s = get(h);
    return set_key(env, s, key, s ? s->appModulus : NULL);
}

FN(jboolean, setNativePublicKeyECC)(JNIEnv *env, jobject o, jint h, jstring hkey, jstring data) {
    Session *s = get(h);
    return set_key(env, s, hkey, s ? s->ecc : NULL);
}

/* Surfaces: the callers pass (width, height, portrait) in the slots declared (format, width, height). */
FN(void, setNativeSurfaceCreated)(JNIEnv *env, jobject o, jint h) { Session *s = get(h); if (s) s->surface = 1; }
FN(void, setNativeSurfaceClose)(JNIEnv *env, jobject o, jint h) { Session *s = get(h); if (s) s->surface = 0; }
FN(void, setNativeSurfaceChanged)(JNIEnv *env, jobject o, jint h, jint width, jint height, jint portrait) {
    Session *s = get(h);
    if (s) { s->width = width; s->height = height; s->portrait = portrait; }
}
FN(void, setNativePopSurfaceCreated)(JNIEnv *env, jobject o, jint h) {}
FN(void, setNativePopTopSurfaceCreated)(JNIEnv *env, jobject o, jint h) {}
FN(void, setNativePopSurfaceChanged)(JNIEnv *env, jobject o, jint h, jint w, jint ht) {}
FN(void, setNativePopTopSurfaceChanged)(JNIEnv *env, jobject o, jint h, jint w, jint ht) {}
FN(void, setNativeDrawFrame)(JNIEnv *env, jobject o, jint h) {}
FN(void, setNativePopDrawFrame)(JNIEnv *env, jobject o, jint h, jboolean flag) {}
FN(void, setNativePopTopDrawFrame)(JNIEnv *env, jobject o, jint h) {}

/* Rows 1-2-3, 4-5-6, 7-8-9, delete-0-done over the surface; -1 outside it. */
FN(jint, setNativeTouchPos)(JNIEnv *env, jobject o, jint h, jint action, jfloat x, jfloat y) {
    static const char keys[12] = {'1', '2', '3', '4', '5', '6', '7', '8', '9', 'D', '0', 'F'};
    Session *s = get(h);
    char key;
    if (!s || s->width <= 0 || s->height <= 0 || x < 0 || y < 0 || x >= s->width || y >= s->height) return KEY_NONE;
    if (action != 1) return KEY_PRESSED; /* only ACTION_UP picks a key */
    key = keys[(int)(y * 4 / s->height) * 3 + (int)(x * 3 / s->width)];
    if (key == 'F') return KEY_DONE;
    if (key == 'D') {
        if (s->len > 0) s->input[--s->len] = 0;
        return KEY_PRESSED;
    }
    if (s->len >= s->maxLength || s->len >= MAX_INPUT) {
        strcpy(s->lastError, "maximum length reached");
        return KEY_FULL;
    }
    s->input[s->len++] = key;
    s->input[s->len] = 0;
    s->lastError[0] = 0;
    return KEY_PRESSED;
}

FN(jshort, getNativeContentLen)(JNIEnv *env, jobject o, jint h) { Session *s = get(h); return s ? s->len : 0; }

FN(jint, clearNativePlaintext)(JNIEnv *env, jobject o, jint h) {
    Session *s = get(h);
    if (!s) return -1;
    memset(s->input, 0, sizeof(s->input));
    s->len = 0;
    return 0;
}

/* 0: length within [min, max]; 1: too short; 2: too long. */
FN(jshort, getNativeVerify)(JNIEnv *env, jobject o, jint h) {
    Session *s = get(h);
    if (!s) return -1;
    return s->len < s->minLength ? 1 : (s->len > s->maxLength ? 2 : 0);
}

static int distinct_keys(Session *s) {
    int seen[128] = {0}, i, n = 0;
    for (i = 0; i < s->len; i++)
        if (!seen[(unsigned char)s->input[i] & 127]++) n++;
    return n;
}

/* 'E' empty, 'W' weak (two or fewer distinct keys), 'M' medium (up to four), 'S' strong. */
FN(jchar, getNativeDegree)(JNIEnv *env, jobject o, jint h) {
    Session *s = get(h);
    int n;
    if (!s || s->len == 0) return 'E';
    n = distinct_keys(s);
    return n <= 2 ? 'W' : (n <= 4 ? 'M' : 'S');
}

FN(jstring, getNativeMeasureValue)(JNIEnv *env, jobject o, jint h) {
    Session *s = get(h);
    char out[64];
    if (!s) return NULL;
    snprintf(out, sizeof(out), "length=%d;distinct=%d", s->len, distinct_keys(s));
    return (*env)->NewStringUTF(env, out);
}

FN(jlong, getNativeVersion)(JNIEnv *env, jobject o, jint h) { return get(h) ? 0x010000 : 0; }

FN(jstring, getNativeLastError)(JNIEnv *env, jobject o, jint h) {
    Session *s = get(h);
    return s ? (*env)->NewStringUTF(env, s->lastError) : NULL;
}

FN(jobjectArray, getNativeMessages)(JNIEnv *env, jobject o) {
    static const char *messages[2] = {"调试器已连接，输入可能不安全", "已达到最大输入长度"};
    jobjectArray out = (*env)->NewObjectArray(env, 2, (*env)->FindClass(env, "java/lang/String"), NULL);
    int i;
    for (i = 0; i < 2; i++) (*env)->SetObjectArrayElement(env, out, i, (*env)->NewStringUTF(env, messages[i]));
    return out;
}

static jstring digest_string(JNIEnv *env, jint h, const char *domain, jstring code) {
    Session *s = get(h);
    char c[TEXT], hex[65];
    unsigned char d[32];
    if (!s) return NULL;
    copy_string(env, code, c, sizeof(c));
    session_digest(s, domain, c, d);
    to_hex(d, 32, hex);
    return (*env)->NewStringUTF(env, hex);
}

FN(jstring, getNativeContent)(JNIEnv *env, jobject o, jint h, jstring code) {
    return digest_string(env, h, "content", code);
}

FN(jstring, getNativePinContent)(JNIEnv *env, jobject o, jint h, jstring endexp) {
    return digest_string(env, h, "pin", endexp);
}

FN(jbyteArray, getNativeEncryptedPinCode)(JNIEnv *env, jobject o, jint h) {
    Session *s = get(h);
    unsigned char key[32], out[MAX_INPUT + 16];
    Sha sha;
    size_t n;
    jbyteArray result;
    if (!s) return NULL;
    /* the key comes from the algorithm, challenge and public key, not from the input */
    sha_init(&sha);
    sha_field(&sha, s->algorithm, strlen(s->algorithm));
    sha_field(&sha, s->challenge, s->challengeLen);
    sha_field(&sha, s->modulus, strlen(s->modulus));
    sha_final(&sha, key);
    n = stream_encrypt(key, s->input, s->len, out);
    result = (*env)->NewByteArray(env, (jsize)n);
    (*env)->SetByteArrayRegion(env, result, 0, (jsize)n, (jbyte *)out);
    return result;
}

FN(jshort, getNativeEncryptType)(JNIEnv *env, jobject o, jint h) { Session *s = get(h); return s ? s->random != 0 : 0; }

/* Nothing in the app sets a height type: it stays unset. */
FN(jshort, getNativeHeightType)(JNIEnv *env, jobject o) { return 0; }

/* Appends hex(stream cipher of the password under seed, iv, salt and public data); 0 on success. */
JNIEXPORT jint JNICALL Java_cn_zalreria_iprotect_utils_AlgUtils_getNativeCipherText(JNIEnv *env, jclass c,
        jstring password, jstring seed, jstring iv, jstring salt, jstring publicData, jobject result) {
    char pw[TEXT], field[TEXT], hex[2 * (TEXT + 16) + 1];
    unsigned char key[32], out[TEXT + 16];
    jstring parts[4] = {seed, iv, salt, publicData};
    Sha sha;
    size_t n;
    int i;
    jmethodID append;
    if (password == NULL || result == NULL) return -1;
    copy_string(env, password, pw, sizeof(pw));
    if (pw[0] == 0) return -2;
    sha_init(&sha);
    for (i = 0; i < 4; i++) {
        copy_string(env, parts[i], field, sizeof(field));
        sha_field(&sha, field, strlen(field));
    }
    sha_final(&sha, key);
    n = stream_encrypt(key, pw, strlen(pw), out);
    to_hex(out, n, hex);
    append = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, result), "append",
                                 "(Ljava/lang/String;)Ljava/lang/StringBuffer;");
    (*env)->CallObjectMethod(env, result, append, (*env)->NewStringUTF(env, hex));
    return 0;
}
