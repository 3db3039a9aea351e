/* Stands in for the identity agent's native MCM library (libMCMAppNativeLibrary.so), which is not
 * available: it holds only the functions the agent reaches before its licence check
 * (HostThreadWrapper's constructor and HostThreadWrapper.configureFlags). The licence check itself
 * (StartupRegistration.registerLicence) is not here, so registration keeps failing. */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

/* The application context and provisioner name the agent hands to its keystore. */
static jobject applicationContext;
static char *provisionerName;

/* The OID name table is read through the Java method the agent names, with the file name as its
 * argument; when the agent has no such method, or it returns nothing, the table stays empty. */
static char *oidTable;

JNIEXPORT void JNICALL
Java_com_mideria_mcm_HostThreadWrapper_initialiseOIDFile(JNIEnv *env, jobject self, jstring oidFileName, jstring readAssetFileName)
{
    const char *method = (*env)->GetStringUTFChars(env, readAssetFileName, NULL);
    jclass type = (*env)->GetObjectClass(env, self);
    jmethodID reader = (*env)->GetMethodID(env, type, method, "(Ljava/lang/String;)Ljava/lang/String;");
    (*env)->ReleaseStringUTFChars(env, readAssetFileName, method);
    if (reader == NULL) {
        (*env)->ExceptionClear(env);
        return;
    }
    jstring text = (jstring) (*env)->CallObjectMethod(env, self, reader, oidFileName);
    if ((*env)->ExceptionCheck(env) || text == NULL) {
        (*env)->ExceptionClear(env);
        return;
    }
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    free(oidTable);
    oidTable = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, text, chars);
}

JNIEXPORT void JNICALL
Java_com_mideria_mcm_HostJavaSecureKeystore_setApplicationContext(JNIEnv *env, jclass type, jobject context)
{
    if (applicationContext != NULL) {
        (*env)->DeleteGlobalRef(env, applicationContext);
    }
    applicationContext = (context != NULL) ? (*env)->NewGlobalRef(env, context) : NULL;
}

JNIEXPORT void JNICALL
Java_com_mideria_mcm_HostJavaSecureKeystore_setProvisionerName(JNIEnv *env, jclass type, jstring name)
{
    free(provisionerName);
    provisionerName = NULL;
    if (name != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
        provisionerName = strdup(chars);
        (*env)->ReleaseStringUTFChars(env, name, chars);
    }
}
