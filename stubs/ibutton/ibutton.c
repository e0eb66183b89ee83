/*
 * Stand-in for libjava-ibutton.so, the JNI library of the DallasTouch iButton reader (a device)
 * that shadow.sensor.ibutton.Ibutton loads. getContent(program, port) returns the contents of the
 * file <$IBUTTON_DIR>/<port> (records "purl,prep;", line ends dropped), or "" when there is none;
 * getContent(program) reads port 0. The build compiles it into <build dir>/native.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

static jstring content(JNIEnv *env, int port)
{
	char path[4096], buf[4096];
	const char *dir = getenv("IBUTTON_DIR");
	size_t n = 0;
	FILE *f;

	if (dir != NULL) {
		snprintf(path, sizeof path, "%s/%d", dir, port);
		if ((f = fopen(path, "r")) != NULL) {
			n = fread(buf, 1, sizeof buf - 1, f);
			fclose(f);
		}
	}
	while (n > 0 && (buf[n - 1] == '\n' || buf[n - 1] == '\r'))
		n--;
	buf[n] = '\0';
	return (*env)->NewStringUTF(env, buf);
}

JNIEXPORT jstring JNICALL
Java_shadow_sensor_ibutton_Ibutton_getContent__Ljava_lang_String_2(JNIEnv *env, jobject self, jstring program)
{
	return content(env, 0);
}

JNIEXPORT jstring JNICALL
Java_shadow_sensor_ibutton_Ibutton_getContent__Ljava_lang_String_2S(JNIEnv *env, jobject self, jstring program, jshort port)
{
	return content(env, port);
}
