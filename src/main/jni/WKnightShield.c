/*
 * libWKnightShield: the native part of com.garravo.shield.util.JniUtil.
 * setPackageName keeps the host app's package name for the native side.
 */
#include <jni.h>
#include <string.h>

static char g_packageName[256];

JNIEXPORT void JNICALL Java_com_garravo_shield_util_JniUtil_setPackageName(JNIEnv *env, jclass clazz, jstring packageName)
{
	const char *name;

	if (packageName == NULL) {
		g_packageName[0] = '\0';
		return;
	}
	name = (*env)->GetStringUTFChars(env, packageName, NULL);
	if (name == NULL) {
		return;
	}
	strncpy(g_packageName, name, sizeof(g_packageName) - 1);
	g_packageName[sizeof(g_packageName) - 1] = '\0';
	(*env)->ReleaseStringUTFChars(env, packageName, name);
}
