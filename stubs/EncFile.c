/*
 * Stand-in for the native seal library EncFile behind dallaVex.DallaVexUtil (the real library
 * can't be had). createSeal packs its inputs into a seal text, decSeal gives back the seal data
 * held in such a text when keyPwd is the check code stored in it ("" for a text it can't read or
 * another keyPwd), decFile tells whether a file is in a folder.
 * Seal text: "ES|version|dpi|type|hex(certP10)|hex(check code)|hex(seal data)".
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

static char *hex(const char *s, char *out) {
	static const char d[] = "0123456789abcdef";
	for (; *s; s++) {
		*out++ = d[(unsigned char) *s >> 4];
		*out++ = d[(unsigned char) *s & 15];
	}
	*out = 0;
	return out;
}

static int unhex(const char *s, size_t n, char *out) {
	if (n % 2) return -1;
	for (size_t i = 0; i < n; i += 2) {
		unsigned v;
		if (sscanf(s + i, "%2x", &v) != 1 || !strchr("0123456789abcdef", s[i]) || !strchr("0123456789abcdef", s[i + 1]))
			return -1;
		*out++ = (char) v;
	}
	*out = 0;
	return 0;
}

static const char *chars(JNIEnv *env, jstring s) {
	return s ? (*env)->GetStringUTFChars(env, s, NULL) : "";
}

static void release(JNIEnv *env, jstring s, const char *c) {
	if (s) (*env)->ReleaseStringUTFChars(env, s, c);
}

JNIEXPORT jstring JNICALL Java_dallaVex_DallaVexUtil_createSeal(JNIEnv *env, jobject self, jint version,
		jstring certP10, jstring checkCode, jstring sealData, jint dpi, jint type) {
	const char *c = chars(env, certP10), *k = chars(env, checkCode), *d = chars(env, sealData);
	char *out = malloc(64 + 2 * (strlen(c) + strlen(k) + strlen(d)) + 3), *p = out;
	p += sprintf(p, "ES|%d|%d|%d|", (int) version, (int) dpi, (int) type);
	p = hex(c, p); *p++ = '|';
	p = hex(k, p); *p++ = '|';
	hex(d, p);
	release(env, certP10, c); release(env, checkCode, k); release(env, sealData, d);
	jstring r = (*env)->NewStringUTF(env, out);
	free(out);
	return r;
}

JNIEXPORT jstring JNICALL Java_dallaVex_DallaVexUtil_decSeal(JNIEnv *env, jobject self, jstring esData,
		jstring signString, jstring keyPwd) {
	const char *e = chars(env, esData), *k = chars(env, keyPwd);
	const char *p = e, *bar[6];
	int fields = 0;
	char *out = malloc(strlen(e) / 2 + 1), *code = malloc(strlen(e) / 2 + 1);
	out[0] = 0;
	if (strncmp(e, "ES|", 3) == 0) {
		for (; *p; p++) if (*p == '|') { if (fields < 6) bar[fields] = p; fields++; }
		if (fields != 6 || unhex(bar[4] + 1, bar[5] - bar[4] - 1, code) != 0 || strcmp(code, k) != 0
				|| unhex(bar[5] + 1, strlen(bar[5] + 1), out) != 0) out[0] = 0;
	}
	free(code);
	release(env, esData, e); release(env, keyPwd, k);
	jstring r = (*env)->NewStringUTF(env, out);
	free(out);
	return r;
}

JNIEXPORT jint JNICALL Java_dallaVex_DallaVexUtil_decFile(JNIEnv *env, jobject self, jstring decname,
		jstring dir, jstring libhome) {
	const char *n = chars(env, decname), *d = chars(env, dir);
	char *path = malloc(strlen(n) + strlen(d) + 2);
	sprintf(path, "%s/%s", d, n);
	int found = *n && access(path, F_OK) == 0;
	free(path);
	release(env, decname, n); release(env, dir, d);
	return found ? 0 : 2;
}
