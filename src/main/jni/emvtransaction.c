/*
 * The native PIN bridge of EMVTransaction: each PIN entry runs one capture in PinPlug and maps
 * its outcome to the code that onPinEntry switches on.
 */
#include <jni.h>

/* The PIN result given to setPINResult during the running capture, 0 when none. */
static volatile jint pinResult;

static jint capture(JNIEnv *env, jint tries)
{
    jclass plug = (*env)->FindClass(env, "br/com/talrezo/gpos720/PinPlug");
    if (plug == NULL)
        return 1;
    jmethodID method = (*env)->GetStaticMethodID(env, plug, "capture", "(I)I");
    if (method == NULL)
        return 1;

    pinResult = 0;
    switch ((*env)->CallStaticIntMethod(env, plug, method, tries)) {
    case 0:     /* PIN entered, or a wrong PIN with another try */
        return 0;
    case -2:    /* cancelled */
        return 3;
    case -3:    /* timeout */
        return 4;
    default:    /* error */
        return pinResult != 0 ? pinResult : 1;
    }
}

JNIEXPORT jint JNICALL
Java_br_com_talrezo_gpos720_emv_EMVTransaction_getOfflinePIN(JNIEnv *env, jobject self, jint tries)
{
    return capture(env, tries);
}

JNIEXPORT jint JNICALL
Java_br_com_talrezo_gpos720_emv_EMVTransaction_getOnlinePIN(JNIEnv *env, jobject self)
{
    return capture(env, -1);
}

JNIEXPORT void JNICALL
Java_br_com_talrezo_gpos720_emv_EMVTransaction_setPINResult(JNIEnv *env, jclass cls, jint result)
{
    pinResult = result;
}
