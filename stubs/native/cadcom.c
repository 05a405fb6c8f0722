/* Stand-in for the app's native library "cadcom" (libcadcom.so, loaded by utils/NmUtil): its own key values,
 * an HMAC-SHA256 request signature and a keyed, reversible body cipher; stubs/server/NetMasterServer.java
 * holds the same values and checks/decrypts with them. Nothing here is taken from the original library. */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

static const char KEY_NAME[] = "X-NM-AppKey";             /* postKey(): name of ApiClient's key header */
static const char KEY_VALUE[] = "nm-standin-client-7Qx2";  /* postValue(): its value, before Base64 */
static const char DB_KEY[] = "nm-standin-db-5Kp9";         /* dataKey(): the database key */
static const char SIGN_KEY[] = "nm-standin-sign-Hv31";     /* encodeStr(): HMAC key of the Date header */
static const char BODY_KEY[] = "nm-standin-body-Rz84";     /* callEncrypt()/callDecrypt(): cipher key */

/* ---- SHA-256 (FIPS 180-4) ---- */
typedef struct { uint32_t h[8]; uint8_t buf[64]; uint64_t len; size_t n; } sha256;
static const uint32_t K[64] = {
	0x428a2f98,0x71374491,0xb5c0fbcf,0xe9b5dba5,0x3956c25b,0x59f111f1,0x923f82a4,0xab1c5ed5,0xd807aa98,0x12835b01,
	0x243185be,0x550c7dc3,0x72be5d74,0x80deb1fe,0x9bdc06a7,0xc19bf174,0xe49b69c1,0xefbe4786,0x0fc19dc6,0x240ca1cc,
	0x2de92c6f,0x4a7484aa,0x5cb0a9dc,0x76f988da,0x983e5152,0xa831c66d,0xb00327c8,0xbf597fc7,0xc6e00bf3,0xd5a79147,
	0x06ca6351,0x14292967,0x27b70a85,0x2e1b2138,0x4d2c6dfc,0x53380d13,0x650a7354,0x766a0abb,0x81c2c92e,0x92722c85,
	0xa2bfe8a1,0xa81a664b,0xc24b8b70,0xc76c51a3,0xd192e819,0xd6990624,0xf40e3585,0x106aa070,0x19a4c116,0x1e376c08,
	0x2748774c,0x34b0bcb5,0x391c0cb3,0x4ed8aa4a,0x5b9cca4f,0x682e6ff3,0x748f82ee,0x78a5636f,0x84c87814,0x8cc70208,
	0x90befffa,0xa4506ceb,0xbef9a3f7,0xc67178f2};
#define ROR(x, n) (((x) >> (n)) | ((x) << (32 - (n))))

static void sha_block(sha256 *s, const uint8_t *p) {
	uint32_t w[64], a, b, c, d, e, f, g, h, t1, t2;
	int i;
	for (i = 0; i < 16; i++) w[i] = (uint32_t) p[4 * i] << 24 | p[4 * i + 1] << 16 | p[4 * i + 2] << 8 | p[4 * i + 3];
	for (; i < 64; i++)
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

static void sha_init(sha256 *s) {
	static const uint32_t iv[8] = {0x6a09e667,0xbb67ae85,0x3c6ef372,0xa54ff53a,0x510e527f,0x9b05688c,0x1f83d9ab,0x5be0cd19};
	memcpy(s->h, iv, sizeof iv);
	s->len = 0;
	s->n = 0;
}

static void sha_update(sha256 *s, const void *data, size_t len) {
	const uint8_t *p = data;
	s->len += len;
	while (len--) {
		s->buf[s->n++] = *p++;
		if (s->n == 64) { sha_block(s, s->buf); s->n = 0; }
	}
}

static void sha_final(sha256 *s, uint8_t out[32]) {
	uint64_t bits = s->len * 8;
	uint8_t pad = 0x80, zero = 0, l[8];
	int i;
	sha_update(s, &pad, 1);
	while (s->n != 56) sha_update(s, &zero, 1);
	for (i = 0; i < 8; i++) l[i] = (uint8_t) (bits >> (56 - 8 * i));
	sha_update(s, l, 8);
	for (i = 0; i < 32; i++) out[i] = (uint8_t) (s->h[i / 4] >> (24 - 8 * (i % 4)));
}

static void hmac_sha256(const char *key, const uint8_t *msg, size_t len, uint8_t out[32]) {
	uint8_t k[64] = {0}, ipad[64], opad[64], inner[32];
	sha256 s;
	int i;
	memcpy(k, key, strlen(key));    /* the keys here are shorter than a block */
	for (i = 0; i < 64; i++) { ipad[i] = k[i] ^ 0x36; opad[i] = k[i] ^ 0x5c; }
	sha_init(&s); sha_update(&s, ipad, 64); sha_update(&s, msg, len); sha_final(&s, inner);
	sha_init(&s); sha_update(&s, opad, 64); sha_update(&s, inner, 32); sha_final(&s, out);
}

/* XOR with the key stream SHA256(BODY_KEY || nonce || 32-bit big-endian block counter) */
static void keystream_xor(const uint8_t nonce[8], uint8_t *data, size_t len) {
	uint8_t block[32], ctr[4];
	size_t i;
	for (i = 0; i < len; i++) {
		if (i % 32 == 0) {
			uint32_t c = (uint32_t) (i / 32);
			sha256 s;
			ctr[0] = c >> 24; ctr[1] = c >> 16; ctr[2] = c >> 8; ctr[3] = c;
			sha_init(&s); sha_update(&s, BODY_KEY, strlen(BODY_KEY)); sha_update(&s, nonce, 8);
			sha_update(&s, ctr, 4); sha_final(&s, block);
		}
		data[i] ^= block[i % 32];
	}
}

/* ---- Base64 (standard alphabet, padded) ---- */
static const char B64[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

static char *b64_encode(const uint8_t *in, size_t len) {
	char *out = malloc((len + 2) / 3 * 4 + 1), *o = out;
	size_t i;
	for (i = 0; i < len; i += 3) {
		uint32_t v = (uint32_t) in[i] << 16 | (i + 1 < len ? in[i + 1] << 8 : 0) | (i + 2 < len ? in[i + 2] : 0);
		*o++ = B64[v >> 18 & 63];
		*o++ = B64[v >> 12 & 63];
		*o++ = i + 1 < len ? B64[v >> 6 & 63] : '=';
		*o++ = i + 2 < len ? B64[v & 63] : '=';
	}
	*o = 0;
	return out;
}

/* returns the decoded length, or -1 for text that is not Base64 */
static long b64_decode(const char *in, uint8_t *out) {
	uint32_t v = 0;
	int bits = 0;
	long n = 0;
	for (; *in && *in != '='; in++) {
		const char *p;
		if (*in == '\r' || *in == '\n' || *in == ' ') continue;
		if (!(p = strchr(B64, *in))) return -1;
		v = v << 6 | (uint32_t) (p - B64);
		bits += 6;
		if (bits >= 8) { bits -= 8; out[n++] = (uint8_t) (v >> bits); }
	}
	return n;
}

/* ---- JNI helpers: Java strings travel as UTF-8 bytes ---- */
static uint8_t *utf8_of(JNIEnv *env, jstring s, size_t *len) {
	jclass cls = (*env)->FindClass(env, "java/lang/String");
	jmethodID getBytes = (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B");
	jbyteArray arr;
	uint8_t *buf;
	*len = 0;
	if (s == NULL) return calloc(1, 1);
	arr = (*env)->CallObjectMethod(env, s, getBytes, (*env)->NewStringUTF(env, "UTF-8"));
	*len = (size_t) (*env)->GetArrayLength(env, arr);
	buf = malloc(*len + 1);
	(*env)->GetByteArrayRegion(env, arr, 0, (jsize) *len, (jbyte *) buf);
	buf[*len] = 0;
	return buf;
}

static jstring string_of(JNIEnv *env, const uint8_t *data, size_t len) {
	jclass cls = (*env)->FindClass(env, "java/lang/String");
	jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V");
	jbyteArray arr = (*env)->NewByteArray(env, (jsize) len);
	(*env)->SetByteArrayRegion(env, arr, 0, (jsize) len, (const jbyte *) data);
	return (*env)->NewObject(env, cls, ctor, arr, (*env)->NewStringUTF(env, "UTF-8"));
}

JNIEXPORT jstring JNICALL Java_cnc_cad_netmaster_utils_NmUtil_postKey(JNIEnv *env, jclass c) {
	return (*env)->NewStringUTF(env, KEY_NAME);
}

JNIEXPORT jstring JNICALL Java_cnc_cad_netmaster_utils_NmUtil_postValue(JNIEnv *env, jclass c) {
	return (*env)->NewStringUTF(env, KEY_VALUE);
}

JNIEXPORT jstring JNICALL Java_cnc_cad_netmaster_utils_NmUtil_dataKey(JNIEnv *env, jclass c) {
	return (*env)->NewStringUTF(env, DB_KEY);
}

/* Authorization header: lowercase hex of HMAC-SHA256(SIGN_KEY, input) */
JNIEXPORT jstring JNICALL Java_cnc_cad_netmaster_utils_NmUtil_encodeStr(JNIEnv *env, jclass c, jstring input) {
	size_t len;
	uint8_t *msg = utf8_of(env, input, &len), mac[32];
	char hex[65];
	int i;
	hmac_sha256(SIGN_KEY, msg, len, mac);
	for (i = 0; i < 32; i++) sprintf(hex + 2 * i, "%02x", mac[i]);
	free(msg);
	return (*env)->NewStringUTF(env, hex);
}

/* Base64 of an 8-byte random nonce followed by the UTF-8 text XORed with the key stream */
JNIEXPORT jstring JNICALL Java_cnc_cad_netmaster_utils_NmUtil_callEncrypt(JNIEnv *env, jclass c, jstring data) {
	size_t len;
	uint8_t *text = utf8_of(env, data, &len), *buf = malloc(len + 8);
	FILE *rnd = fopen("/dev/urandom", "rb");
	char *out;
	jstring res;
	if (!rnd || fread(buf, 1, 8, rnd) != 8) {
		uint64_t t = (uint64_t) time(NULL) ^ (uint64_t) clock() << 32 ^ (uint64_t) (uintptr_t) buf;
		memcpy(buf, &t, 8);
	}
	if (rnd) fclose(rnd);
	memcpy(buf + 8, text, len);
	keystream_xor(buf, buf + 8, len);
	out = b64_encode(buf, len + 8);
	res = (*env)->NewStringUTF(env, out);
	free(out); free(buf); free(text);
	return res;
}

/* the inverse of callEncrypt; text that is not such a cipher text gives "" */
JNIEXPORT jstring JNICALL Java_cnc_cad_netmaster_utils_NmUtil_callDecrypt(JNIEnv *env, jclass c, jstring data) {
	size_t len;
	uint8_t *text = utf8_of(env, data, &len), *buf = malloc(len + 1);
	long n = b64_decode((const char *) text, buf);
	jstring res;
	if (n < 8) {
		res = (*env)->NewStringUTF(env, "");
	} else {
		keystream_xor(buf, buf + 8, (size_t) n - 8);
		res = string_of(env, buf + 8, (size_t) n - 8);
	}
	free(buf); free(text);
	return res;
}
