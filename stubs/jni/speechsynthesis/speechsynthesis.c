/*
 * Stand-in for the outside Korean text-to-speech engine "speechsynthesis" (not the engine
 * itself): it turns text into plain PCM, a short tone per spoken char whose pitch follows the
 * char and silence for a space, so the sound's length follows the text. It hands the PCM to
 * TTSSynthesis.NativePlay in pieces of up to PIECE chars and reports each piece's char range
 * through NativeCallBack(CM_REALVIEW, 0, start, end) as it is played (WaveToCallBack).
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define RATE 16000
#define CHAR_SAMPLES 1600 /* 0.1 s a char */
#define PIECE 4
#define CM_OUTOPEN 6
#define CM_PAUSETTS 4
#define CM_REALVIEW 9

static int db_loaded;
static int text_len;   /* chars of the text being spoken */
static int next_piece; /* the next piece WaveToCallBack reports */
static int npieces;

#define TS(name) Java_com_calvonor_speechsynth_TTSSynthesis_##name

static void callback(JNIEnv *env, jobject self, int click, int message, int w, int l)
{
	jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "NativeCallBack", "(IIII)V");
	(*env)->CallVoidMethod(env, self, m, click, message, w, l);
}

JNIEXPORT jint JNICALL TS(LoadDB)(JNIEnv *env, jobject self, jstring jpath)
{
	const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
	struct stat st;
	db_loaded = stat(path, &st) == 0 && S_ISDIR(st.st_mode);
	(*env)->ReleaseStringUTFChars(env, jpath, path);
	return db_loaded;
}

JNIEXPORT jint JNICALL TS(FreeDB)(JNIEnv *env, jobject self)
{
	db_loaded = 0;
	return 1;
}

JNIEXPORT jint JNICALL TS(TextToSpeech)(JNIEnv *env, jobject self, jstring jtext)
{
	jmethodID play = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "NativePlay", "(I[BI)V");
	const jchar *text;
	int i, p;
	text_len = (*env)->GetStringLength(env, jtext);
	next_piece = 0;
	npieces = (text_len + PIECE - 1) / PIECE;
	if (text_len == 0 || !db_loaded) return 0;
	text = (*env)->GetStringChars(env, jtext, NULL);
	callback(env, self, CM_OUTOPEN, 0, 0, 0);
	for (p = 0; p < npieces; p++) {
		int first = p * PIECE, n = (text_len - first < PIECE) ? text_len - first : PIECE;
		int bytes = n * CHAR_SAMPLES * 2;
		short *pcm = calloc(n * CHAR_SAMPLES, sizeof(short));
		jbyteArray arr;
		for (i = 0; i < n; i++) {
			jchar c = text[first + i];
			int s;
			double freq = 180 + (c % 64) * 6;
			if (c == ' ' || c == 0x3000) continue;
			for (s = 0; s < CHAR_SAMPLES; s++)
				pcm[i * CHAR_SAMPLES + s] = (short)(8000 * sin(2 * M_PI * freq * s / RATE) * (1 - (double)s / CHAR_SAMPLES));
		}
		arr = (*env)->NewByteArray(env, bytes);
		(*env)->SetByteArrayRegion(env, arr, 0, bytes, (jbyte *)pcm);
		(*env)->CallVoidMethod(env, self, play, RATE, arr, bytes);
		(*env)->DeleteLocalRef(env, arr);
		free(pcm);
	}
	(*env)->ReleaseStringChars(env, jtext, text);
	return 1;
}

JNIEXPORT jint JNICALL TS(WaveToCallBack)(JNIEnv *env, jobject self)
{
	int first, last;
	if (next_piece >= npieces) return -1;
	first = next_piece * PIECE;
	last = first + PIECE - 1;
	if (last >= text_len) last = text_len - 1;
	callback(env, self, CM_REALVIEW, 0, first, last);
	next_piece++;
	return next_piece == npieces ? 0 : 1;
}

JNIEXPORT jint JNICALL TS(WaveToOutPause)(JNIEnv *env, jobject self, jboolean pause)
{
	callback(env, self, CM_PAUSETTS, pause, 0, 0);
	return 1;
}

JNIEXPORT jint JNICALL TS(WaveToOutStop)(JNIEnv *env, jobject self)
{
	next_piece = npieces = 0;
	return 1;
}
