/*
 * Stand-in for the agent's native engine (libJSPAgent.so), which is not part of this repository
 * and is not rebuilt here. It implements the natives of com.brabeno.agent.AgentBridge plainly:
 * every call writes one line to <jspAgent_dir>agent_<pid>.log, and its decisions come from the
 * <deny> and <out> texts of <jspAgent_dir>config.xml, read through liblitexml_linux.so.
 */
#include <jni.h>
#include <errno.h>
#include <pthread.h>
#include <signal.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define MAX_TEXTS 256

int litexml_texts(const char *file, const char *tag, char **texts, int max);

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char dir[4096];
static FILE *report;
static char *denies[MAX_TEXTS];
static char *outs[MAX_TEXTS];
static int denyCount;
static int outCount;
static char **jars;
static int jarCount;

/* Writes one line to the report, if it is open. */
static void say(const char *format, ...)
{
	va_list args;
	va_start(args, format);
	pthread_mutex_lock(&lock);
	if (report != NULL) {
		vfprintf(report, format, args);
		fputc('\n', report);
		fflush(report);
	}
	pthread_mutex_unlock(&lock);
	va_end(args);
}

/* A copy of s to be freed, "null" for null. */
static char *str(JNIEnv *env, jstring s)
{
	if (s == NULL) {
		return strdup("null");
	}
	const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
	char *copy = strdup(chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
	return copy;
}

static char *className(JNIEnv *env, jclass cls)
{
	if (cls == NULL) {
		return strdup("null");
	}
	jmethodID getName = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, cls), "getName", "()Ljava/lang/String;");
	return str(env, (jstring)(*env)->CallObjectMethod(env, cls, getName));
}

/* The slots of a String[] as "[a, b, ...]". */
static char *slots(JNIEnv *env, jobjectArray infos)
{
	if (infos == NULL) {
		return strdup("null");
	}
	char *text = NULL;
	size_t size = 0;
	FILE *m = open_memstream(&text, &size);
	jsize count = (*env)->GetArrayLength(env, infos);
	fputc('[', m);
	for (jsize i = 0; i < count; i++) {
		jstring item = (jstring)(*env)->GetObjectArrayElement(env, infos, i);
		char *s = str(env, item);
		fprintf(m, i == 0 ? "%s" : ", %s", s);
		free(s);
		(*env)->DeleteLocalRef(env, item);
	}
	fputc(']', m);
	fclose(m);
	return text;
}

static jboolean denied(const char *text)
{
	jboolean answer = JNI_FALSE;
	pthread_mutex_lock(&lock);
	for (int i = 0; i < denyCount && !answer; i++) {
		answer = denies[i][0] != '\0' && strstr(text, denies[i]) != NULL;
	}
	pthread_mutex_unlock(&lock);
	return answer;
}

static const char *yes(jboolean b)
{
	return b ? "true" : "false";
}

/* Reads <dir>config.xml and opens <dir>agent_<pid>.log; true when both worked. */
static jboolean setup(JNIEnv *env, const char *name, jstring configDir)
{
	char *d = str(env, configDir);
	char path[4200];
	pthread_mutex_lock(&lock);
	snprintf(dir, sizeof dir, "%s", d);
	for (int i = 0; i < denyCount; i++) {
		free(denies[i]);
	}
	for (int i = 0; i < outCount; i++) {
		free(outs[i]);
	}
	snprintf(path, sizeof path, "%sconfig.xml", dir);
	denyCount = litexml_texts(path, "deny", denies, MAX_TEXTS);
	outCount = litexml_texts(path, "out", outs, MAX_TEXTS);
	jboolean ok = denyCount >= 0;
	if (!ok) {
		denyCount = 0;
		outCount = 0;
	}
	if (report == NULL) {
		snprintf(path, sizeof path, "%sagent_%d.log", dir, (int)getpid());
		report = fopen(path, "a");
	}
	ok = ok && report != NULL;
	pthread_mutex_unlock(&lock);
	say("%s(%s) -> %s", name, d, yes(ok));
	free(d);
	return ok;
}

JNIEXPORT jboolean JNICALL Java_com_brabeno_agent_AgentBridge_init(JNIEnv *env, jclass bridge, jstring configDir)
{
	return setup(env, "init", configDir);
}

JNIEXPORT jboolean JNICALL Java_com_brabeno_agent_AgentBridge_basicInit(JNIEnv *env, jclass bridge, jstring configDir)
{
	return setup(env, "basicInit", configDir);
}

static void report3(JNIEnv *env, const char *name, jclass cls, jobjectArray infos, const char *mode)
{
	char *c = className(env, cls);
	char *s = slots(env, infos);
	say("%s(%s, %s%s)", name, c, s, mode);
	free(c);
	free(s);
}

JNIEXPORT void JNICALL Java_com_brabeno_agent_AgentBridge_process(JNIEnv *env, jclass bridge, jobject obj, jclass cls, jobjectArray infos, jint mode)
{
	char m[32];
	snprintf(m, sizeof m, ", %d", (int)mode);
	report3(env, "process", cls, infos, m);
}

JNIEXPORT void JNICALL Java_com_brabeno_agent_AgentBridge_process2(JNIEnv *env, jclass bridge, jobject obj, jclass cls, jobjectArray infos)
{
	report3(env, "process2", cls, infos, "");
}

JNIEXPORT void JNICALL Java_com_brabeno_agent_AgentBridge_processWs(JNIEnv *env, jclass bridge, jobject obj, jclass cls, jobjectArray infos)
{
	report3(env, "processWs", cls, infos, "");
}

JNIEXPORT void JNICALL Java_com_brabeno_agent_AgentBridge_processSql(JNIEnv *env, jclass bridge, jobject obj, jclass cls, jbyteArray sql)
{
	char *c = className(env, cls);
	jsize length = sql == NULL ? 0 : (*env)->GetArrayLength(env, sql);
	jbyte *bytes = sql == NULL ? NULL : (*env)->GetByteArrayElements(env, sql, NULL);
	say("processSql(%s, %.*s)", c, (int)length, bytes == NULL ? "" : (const char *)bytes);
	if (bytes != NULL) {
		(*env)->ReleaseByteArrayElements(env, sql, bytes, JNI_ABORT);
	}
	free(c);
}

JNIEXPORT void JNICALL Java_com_brabeno_agent_AgentBridge_processHost(JNIEnv *env, jclass bridge, jobject resp, jclass respClazz)
{
	char *c = className(env, respClazz);
	say("processHost(%s)", c);
	free(c);
}

/* Decides on the request's query string, got through its getQueryString(). */
JNIEXPORT jboolean JNICALL Java_com_brabeno_agent_AgentBridge_filter(JNIEnv *env, jclass bridge, jobject req, jclass reqClazz, jobject resp, jclass respClazz, jboolean isSpecial, jstring url)
{
	jstring q = NULL;
	jmethodID getQueryString = reqClazz == NULL ? NULL : (*env)->GetMethodID(env, reqClazz, "getQueryString", "()Ljava/lang/String;");
	if (getQueryString != NULL) {
		q = (jstring)(*env)->CallObjectMethod(env, req, getQueryString);
	}
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		q = NULL;
	}
	char *query = str(env, q);
	char *rc = className(env, reqClazz);
	char *sc = className(env, respClazz);
	char *u = str(env, url);
	jboolean answer = denied(query);
	say("filter(%s, %s, %s, %s) %s -> %s", rc, sc, yes(isSpecial), u, query, yes(answer));
	free(query);
	free(rc);
	free(sc);
	free(u);
	return answer;
}

JNIEXPORT jstring JNICALL Java_com_brabeno_agent_AgentBridge_outFilter(JNIEnv *env, jclass bridge, jint type)
{
	const char *out = type >= 0 && type < outCount ? outs[type] : NULL;
	say("outFilter(%d) -> %s", (int)type, out == NULL ? "null" : out);
	return out == NULL ? NULL : (*env)->NewStringUTF(env, out);
}

JNIEXPORT jboolean JNICALL Java_com_brabeno_agent_AgentBridge_isPidAlive(JNIEnv *env, jclass bridge, jint pid)
{
	jboolean alive = kill((pid_t)pid, 0) == 0 || errno == EPERM;
	say("isPidAlive(%d) -> %s", (int)pid, yes(alive));
	return alive;
}

JNIEXPORT jboolean JNICALL Java_com_brabeno_agent_AgentBridge_isIllegal(JNIEnv *env, jclass bridge, jstring ipaddr)
{
	char *ip = str(env, ipaddr);
	jboolean answer = denied(ip);
	say("isIllegal(%s) -> %s", ip, yes(answer));
	free(ip);
	return answer;
}

JNIEXPORT jboolean JNICALL Java_com_brabeno_agent_AgentBridge_specialCheckSql(JNIEnv *env, jclass bridge, jobject req, jclass reqClazz, jstring sql)
{
	char *c = className(env, reqClazz);
	char *body = str(env, sql);
	jboolean answer = denied(body);
	say("specialCheckSql(%s, %s) -> %s", c, body, yes(answer));
	free(c);
	free(body);
	return answer;
}

JNIEXPORT void JNICALL Java_com_brabeno_agent_AgentBridge_setEnv(JNIEnv *env, jclass bridge)
{
	say("setEnv()");
}

JNIEXPORT jboolean JNICALL Java_com_brabeno_agent_AgentBridge_processConnect(JNIEnv *env, jclass bridge, jstring remoteAddr, jstring localAddr, jint lport)
{
	char *remote = str(env, remoteAddr);
	char *local = str(env, localAddr);
	char target[4200];
	snprintf(target, sizeof target, "%s:%d", local, (int)lport);
	jboolean answer = denied(target);
	say("processConnect(%s, %s) -> %s", remote, target, yes(answer));
	free(remote);
	free(local);
	return answer;
}

JNIEXPORT void JNICALL Java_com_brabeno_agent_AgentBridge_reserveJarPath(JNIEnv *env, jclass bridge, jstring name)
{
	char *path = str(env, name);
	int kept = 0;
	pthread_mutex_lock(&lock);
	for (int i = 0; i < jarCount && !kept; i++) {
		kept = strcmp(jars[i], path) == 0;
	}
	if (!kept) {
		jars = realloc(jars, (jarCount + 1) * sizeof *jars);
		jars[jarCount++] = strdup(path);
	}
	pthread_mutex_unlock(&lock);
	say("reserveJarPath(%s)", path);
	free(path);
}

/* Writes the kept jar paths to <dir>jarFile_<pid>.log, one a line. */
JNIEXPORT void JNICALL Java_com_brabeno_agent_AgentBridge_storeJarPath(JNIEnv *env, jclass bridge)
{
	char path[4200];
	pthread_mutex_lock(&lock);
	snprintf(path, sizeof path, "%sjarFile_%d.log", dir, (int)getpid());
	FILE *f = fopen(path, "w");
	for (int i = 0; f != NULL && i < jarCount; i++) {
		fprintf(f, "%s\n", jars[i]);
	}
	if (f != NULL) {
		fclose(f);
	}
	pthread_mutex_unlock(&lock);
	say("storeJarPath() -> %s", path);
}
