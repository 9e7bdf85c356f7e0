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

JNIEXPORT jstring JNICALL Java_com_pelsavio_SrvSDK_getOSCESetting(JNIEnv *env, jclass c, jint type)
{
	jclass cls;
	jmethodID m = osce(env, &cls, "getOSCESetting", "(I)Ljava/lang/String;");
	if (m == NULL)
	{
		return NULL;
	}
	return (jstring) (*env)->CallStaticObjectMethod(env, cls, m, type);
}

JNIEXPORT jint JNICALL Java_com_pelsavio_SrvSDK_hasLoginSessionExpired(JNIEnv *env, jclass c, jstring loginID, jstring sessionID, jboolean force)
{
	jclass cls;
	jmethodID m = osce(env, &cls, "hasLoginSessionExpired", "(Ljava/lang/String;Ljava/lang/String;Z)I");
	if (m == NULL)
	{
		return 0;
	}
	return (*env)->CallStaticIntMethod(env, cls, m, loginID, sessionID, force);
}

JNIEXPORT jint JNICALL Java_com_pelsavio_SrvSDK_getOSCEDomains(JNIEnv *env, jclass c, jobject callback)
{
	jclass cls;
	jmethodID m = osce(env, &cls, "getOSCEDomains", "(Lcom/pelsavio/SrvSDK$DomainDataCallBack;)I");
	if (m == NULL)
	{
		return 0;
	}
	return (*env)->CallStaticIntMethod(env, cls, m, callback);
}

JNIEXPORT jint JNICALL Java_com_pelsavio_SrvSDK_getOSCEDomainsM(JNIEnv *env, jclass c, jobject callback)
{
	jclass cls;
	jmethodID m = osce(env, &cls, "getOSCEDomainsM", "(Lcom/pelsavio/SrvSDK$DomainMDataCallBack;)I");
	if (m == NULL)
	{
		return 0;
	}
	return (*env)->CallStaticIntMethod(env, cls, m, callback);
}

JNIEXPORT jint JNICALL Java_com_pelsavio_SrvSDK_getOSCEClients(JNIEnv *env, jclass c, jobject callback, jstring domainID)
{
	jclass cls;
	jmethodID m = osce(env, &cls, "getOSCEClients", "(Lcom/pelsavio/SrvSDK$ClientDataCallBack;Ljava/lang/String;)I");
	if (m == NULL)
	{
		return 0;
	}
	return (*env)->CallStaticIntMethod(env, cls, m, callback, domainID);
}

JNIEXPORT jstring JNICALL Java_com_pelsavio_SrvSDK_getHTTPHeader(JNIEnv *env, jclass c, jint headerType)
{
	jclass cls;
	jmethodID m = osce(env, &cls, "getHTTPHeader", "(I)Ljava/lang/String;");
	if (m == NULL)
	{
		return NULL;
	}
	return (jstring) (*env)->CallStaticObjectMethod(env, cls, m, headerType);
}

JNIEXPORT jlong JNICALL Java_com_pelsavio_SrvSDK_createDeployingSession(JNIEnv *env, jclass c, jstring AoSID)
{
	jclass cls;
	jmethodID m = osce(env, &cls, "createDeployingSession", "(Ljava/lang/String;)J");
	if (m == NULL)
	{
		return 0;
	}
	return (*env)->CallStaticLongMethod(env, cls, m, AoSID);
}

JNIEXPORT jint JNICALL Java_com_pelsavio_SrvSDK_addClientInDeployingSession(JNIEnv *env, jclass c, jlong handle, jstring clientGUID)
{
	jclass cls;
	jmethodID m = osce(env, &cls, "addClientInDeployingSession", "(JLjava/lang/String;)I");
	if (m == NULL)
	{
		return 0;
	}
	return (*env)->CallStaticIntMethod(env, cls, m, handle, clientGUID);
}

JNIEXPORT jint JNICALL Java_com_pelsavio_SrvSDK_replaceClientAUIDForDeployingSession(JNIEnv *env, jclass c, jlong handle, jint auid)
{
	jclass cls;
	jmethodID m = osce(env, &cls, "replaceClientAUIDForDeployingSession", "(JI)I");
	if (m == NULL)
	{
		return 0;
	}
	return (*env)->CallStaticIntMethod(env, cls, m, handle, auid);
}

JNIEXPORT jint JNICALL Java_com_pelsavio_SrvSDK_closeDeployingSessionAndSendCommand(JNIEnv *env, jclass c, jlong handle)
{
	jclass cls;
	jmethodID m = osce(env, &cls, "closeDeployingSessionAndSendCommand", "(J)I");
	if (m == NULL)
	{
		return 0;
	}
	return (*env)->CallStaticIntMethod(env, cls, m, handle);
}

JNIEXPORT jint JNICALL Java_com_pelsavio_SrvSDK_closeDeployingSessionAndSendCommandByPlatform(JNIEnv *env, jclass c, jlong handle, jint platform)
{
	jclass cls;
	jmethodID m = osce(env, &cls, "closeDeployingSessionAndSendCommandByPlatform", "(JI)I");
	if (m == NULL)
	{
		return 0;
	}
	return (*env)->CallStaticIntMethod(env, cls, m, handle, platform);
}

JNIEXPORT jobject JNICALL Java_com_pelsavio_SrvSDK_separateClientGroupsByPlatform(JNIEnv *env, jclass c, jobjectArray clientGUIDs)
{
	jclass cls;
	jmethodID m = osce(env, &cls, "separateClientGroupsByPlatform", "([Ljava/lang/String;)Ljava/util/Map;");
	if (m == NULL)
	{
		return NULL;
	}
	return (*env)->CallStaticObjectMethod(env, cls, m, clientGUIDs);
}

JNIEXPORT jlong JNICALL Java_com_pelsavio_SrvSDK_createNotificationSession(JNIEnv *env, jclass c, jstring AoSID, jbyteArray userData, jlong downloadByteCount)
{
	jclass cls;
	jmethodID m = osce(env, &cls, "createNotificationSession", "(Ljava/lang/String;[BJ)J");
	if (m == NULL)
	{
		return 0;
	}
	return (*env)->CallStaticLongMethod(env, cls, m, AoSID, userData, downloadByteCount);
}

JNIEXPORT jint JNICALL Java_com_pelsavio_SrvSDK_addClientInNotificationSession(JNIEnv *env, jclass c, jlong handle, jstring clientGUID)
{
	jclass cls;
	jmethodID m = osce(env, &cls, "addClientInNotificationSession", "(JLjava/lang/String;)I");
	if (m == NULL)
	{
		return 0;
	}
	return (*env)->CallStaticIntMethod(env, cls, m, handle, clientGUID);
}

JNIEXPORT jint JNICALL Java_com_pelsavio_SrvSDK_closeNotificationSessionAndSendCommand(JNIEnv *env, jclass c, jlong handle)
{
	jclass cls;
	jmethodID m = osce(env, &cls, "closeNotificationSessionAndSendCommand", "(J)I");
	if (m == NULL)
	{
		return 0;
	}
	return (*env)->CallStaticIntMethod(env, cls, m, handle);
}

JNIEXPORT jint JNICALL Java_com_pelsavio_SrvSDK_acquireOSCEUpdateLock(JNIEnv *env, jclass c)
{
	jclass cls;
	jmethodID m = osce(env, &cls, "acquireOSCEUpdateLock", "()I");
	if (m == NULL)
	{
		return 0;
	}
	return (*env)->CallStaticIntMethod(env, cls, m);
}

JNIEXPORT jint JNICALL Java_com_pelsavio_SrvSDK_releaseOSCEUpdateLock(JNIEnv *env, jclass c)
{
	jclass cls;
	jmethodID m = osce(env, &cls, "releaseOSCEUpdateLock", "()I");
	if (m == NULL)
	{
		return 0;
	}
	return (*env)->CallStaticIntMethod(env, cls, m);
}
