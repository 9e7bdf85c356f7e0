/* Stand-in for the plug-in's native OSCE SDK bridge: each SrvSDK native calls the same-named static method of com.pelsavio.osce.OsceServer. */
#include <jni.h>

#define OSCE_SERVER "com/pelsavio/osce/OsceServer"

/* Finds OsceServer.name(sig); on failure returns NULL with the Java exception pending. */
static jmethodID osce(JNIEnv *env, jclass *cls, const char *name, const char *sig)
{
	*cls = (*env)->FindClass(env, OSCE_SERVER);
	if (*cls == NULL)
	{
		return NULL;
	}
	return (*env)->GetStaticMethodID(env, *cls, name, sig);
}

/* Declares cls and m for OsceServer.name(sig); returns fail when it is missing (the Java exception stays pending). */
#define OSCE(name, sig, fail) jclass cls; jmethodID m = osce(env, &cls, name, sig); if (m == NULL) { return fail; }

JNIEXPORT jstring JNICALL Java_com_pelsavio_SrvSDK_getOSCESetting(JNIEnv *env, jclass c, jint type)
{
	OSCE("getOSCESetting", "(I)Ljava/lang/String;", NULL)
	return (jstring) (*env)->CallStaticObjectMethod(env, cls, m, type);
}

JNIEXPORT jint JNICALL Java_com_pelsavio_SrvSDK_hasLoginSessionExpired(JNIEnv *env, jclass c, jstring loginID, jstring sessionID, jboolean force)
{
	OSCE("hasLoginSessionExpired", "(Ljava/lang/String;Ljava/lang/String;Z)I", 0)
	return (*env)->CallStaticIntMethod(env, cls, m, loginID, sessionID, force);
}

JNIEXPORT jint JNICALL Java_com_pelsavio_SrvSDK_getOSCEDomains(JNIEnv *env, jclass c, jobject callback)
{
	OSCE("getOSCEDomains", "(Lcom/pelsavio/SrvSDK$DomainDataCallBack;)I", 0)
	return (*env)->CallStaticIntMethod(env, cls, m, callback);
}

JNIEXPORT jint JNICALL Java_com_pelsavio_SrvSDK_getOSCEDomainsM(JNIEnv *env, jclass c, jobject callback)
{
	OSCE("getOSCEDomainsM", "(Lcom/pelsavio/SrvSDK$DomainMDataCallBack;)I", 0)
	return (*env)->CallStaticIntMethod(env, cls, m, callback);
}

JNIEXPORT jint JNICALL Java_com_pelsavio_SrvSDK_getOSCEClients(JNIEnv *env, jclass c, jobject callback, jstring domainID)
{
	OSCE("getOSCEClients", "(Lcom/pelsavio/SrvSDK$ClientDataCallBack;Ljava/lang/String;)I", 0)
	return (*env)->CallStaticIntMethod(env, cls, m, callback, domainID);
}

JNIEXPORT jstring JNICALL Java_com_pelsavio_SrvSDK_getHTTPHeader(JNIEnv *env, jclass c, jint headerType)
{
	OSCE("getHTTPHeader", "(I)Ljava/lang/String;", NULL)
	return (jstring) (*env)->CallStaticObjectMethod(env, cls, m, headerType);
}

JNIEXPORT jlong JNICALL Java_com_pelsavio_SrvSDK_createDeployingSession(JNIEnv *env, jclass c, jstring AoSID)
{
	OSCE("createDeployingSession", "(Ljava/lang/String;)J", 0)
	return (*env)->CallStaticLongMethod(env, cls, m, AoSID);
}

JNIEXPORT jint JNICALL Java_com_pelsavio_SrvSDK_addClientInDeployingSession(JNIEnv *env, jclass c, jlong handle, jstring clientGUID)
{
	OSCE("addClientInDeployingSession", "(JLjava/lang/String;)I", 0)
	return (*env)->CallStaticIntMethod(env, cls, m, handle, clientGUID);
}

JNIEXPORT jint JNICALL Java_com_pelsavio_SrvSDK_replaceClientAUIDForDeployingSession(JNIEnv *env, jclass c, jlong handle, jint auid)
{
	OSCE("replaceClientAUIDForDeployingSession", "(JI)I", 0)
	return (*env)->CallStaticIntMethod(env, cls, m, handle, auid);
}

JNIEXPORT jint JNICALL Java_com_pelsavio_SrvSDK_closeDeployingSessionAndSendCommand(JNIEnv *env, jclass c, jlong handle)
{
	OSCE("closeDeployingSessionAndSendCommand", "(J)I", 0)
	return (*env)->CallStaticIntMethod(env, cls, m, handle);
}

JNIEXPORT jint JNICALL Java_com_pelsavio_SrvSDK_closeDeployingSessionAndSendCommandByPlatform(JNIEnv *env, jclass c, jlong handle, jint platform)
{
	OSCE("closeDeployingSessionAndSendCommandByPlatform", "(JI)I", 0)
	return (*env)->CallStaticIntMethod(env, cls, m, handle, platform);
}

JNIEXPORT jobject JNICALL Java_com_pelsavio_SrvSDK_separateClientGroupsByPlatform(JNIEnv *env, jclass c, jobjectArray clientGUIDs)
{
	OSCE("separateClientGroupsByPlatform", "([Ljava/lang/String;)Ljava/util/Map;", NULL)
	return (*env)->CallStaticObjectMethod(env, cls, m, clientGUIDs);
}

JNIEXPORT jlong JNICALL Java_com_pelsavio_SrvSDK_createNotificationSession(JNIEnv *env, jclass c, jstring AoSID, jbyteArray userData, jlong downloadByteCount)
{
	OSCE("createNotificationSession", "(Ljava/lang/String;[BJ)J", 0)
	return (*env)->CallStaticLongMethod(env, cls, m, AoSID, userData, downloadByteCount);
}

JNIEXPORT jint JNICALL Java_com_pelsavio_SrvSDK_addClientInNotificationSession(JNIEnv *env, jclass c, jlong handle, jstring clientGUID)
{
	OSCE("addClientInNotificationSession", "(JLjava/lang/String;)I", 0)
	return (*env)->CallStaticIntMethod(env, cls, m, handle, clientGUID);
}

JNIEXPORT jint JNICALL Java_com_pelsavio_SrvSDK_closeNotificationSessionAndSendCommand(JNIEnv *env, jclass c, jlong handle)
{
	OSCE("closeNotificationSessionAndSendCommand", "(J)I", 0)
	return (*env)->CallStaticIntMethod(env, cls, m, handle);
}

JNIEXPORT jint JNICALL Java_com_pelsavio_SrvSDK_acquireOSCEUpdateLock(JNIEnv *env, jclass c)
{
	OSCE("acquireOSCEUpdateLock", "()I", 0)
	return (*env)->CallStaticIntMethod(env, cls, m);
}

JNIEXPORT jint JNICALL Java_com_pelsavio_SrvSDK_releaseOSCEUpdateLock(JNIEnv *env, jclass c)
{
	OSCE("releaseOSCEUpdateLock", "()I", 0)
	return (*env)->CallStaticIntMethod(env, cls, m);
}
