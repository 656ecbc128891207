/*
 * Stand-in for the native engine that SDLActivity loads: only the JNI function behind
 * MclaTouchControls.nativeSetState. It hands every pad state it receives to android.util.Log
 * under the tag "MCLA Engine", so a run or a test can read what the engine got.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL Java_org_dramelix_recomp_MclaTouchControls_nativeSetState(JNIEnv *env,
        jclass caller, jint buttons, jint lt, jint rt, jint lx, jint ly, jint rx, jint ry) {
    char text[160];
    snprintf(text, sizeof text, "buttons=%d lt=%d rt=%d lx=%d ly=%d rx=%d ry=%d",
            buttons, lt, rt, lx, ly, rx, ry);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "MCLA Engine"),
            (*env)->NewStringUTF(env, text));
}
