/*
 * Stand-in for the game's native engine (libgame.so), which is not part of this code.
 * It implements the nine native methods of com.tordeno.dev.raz0r.Raz0rActivity: each call is printed
 * with its arguments on standard error, and also appended to the file named by ENGINE_LOG when that is set.
 * gameProcess() goes on (returns true) until BACK asks the game to quit; the next frame then returns false.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

static int quitRequested = 0;

static void logCall(const char *format, ...)
{
	static FILE *log = NULL;
	char line[128];
	va_list args;

	va_start(args, format);
	vsnprintf(line, sizeof line, format, args);
	va_end(args);
	fprintf(stderr, "%s\n", line);

	if (log == NULL && getenv("ENGINE_LOG") != NULL)
		log = fopen(getenv("ENGINE_LOG"), "a");
	if (log != NULL)
	{
		fprintf(log, "%s\n", line);
		fflush(log);
	}
}

JNIEXPORT jint JNICALL Java_com_tordeno_dev_raz0r_Raz0rActivity_gameStart(JNIEnv *env, jobject self, jboolean emulated, jint width, jint height)
{
	quitRequested = 0;
	logCall("gameStart(%s, %d, %d)", emulated ? "true" : "false", width, height);
	return 0;
}

JNIEXPORT jboolean JNICALL Java_com_tordeno_dev_raz0r_Raz0rActivity_gameProcess(JNIEnv *env, jobject self)
{
	logCall("gameProcess()");
	return quitRequested ? JNI_FALSE : JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_tordeno_dev_raz0r_Raz0rActivity_gameDestroy(JNIEnv *env, jobject self)
{
	logCall("gameDestroy()");
}

JNIEXPORT void JNICALL Java_com_tordeno_dev_raz0r_Raz0rActivity_gamePaused(JNIEnv *env, jobject self)
{
	logCall("gamePaused()");
}

JNIEXPORT void JNICALL Java_com_tordeno_dev_raz0r_Raz0rActivity_gameSetGfxContextLost(JNIEnv *env, jobject self)
{
	logCall("gameSetGfxContextLost()");
}

JNIEXPORT void JNICALL Java_com_tordeno_dev_raz0r_Raz0rActivity_gameSetGfxContextRestored(JNIEnv *env, jobject self)
{
	logCall("gameSetGfxContextRestored()");
}

JNIEXPORT void JNICALL Java_com_tordeno_dev_raz0r_Raz0rActivity_gameOnLowMemory(JNIEnv *env, jobject self)
{
	logCall("gameOnLowMemory()");
}

JNIEXPORT void JNICALL Java_com_tordeno_dev_raz0r_Raz0rActivity_gameSetTouchEvent(JNIEnv *env, jobject self, jint id, jint event, jint x, jint y)
{
	logCall("gameSetTouchEvent(%d, %d, %d, %d)", id, event, x, y);
}

JNIEXPORT void JNICALL Java_com_tordeno_dev_raz0r_Raz0rActivity_gameSetHWButtonEvent(JNIEnv *env, jobject self, jint key)
{
	/* 4 is KeyEvent.KEYCODE_BACK */
	if (key == 4)
		quitRequested = 1;
	logCall("gameSetHWButtonEvent(%d)", key);
}
