/* StarOpenSSL.java 的 native 部分：基于 OpenSSL 的 TLS 客户端 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <time.h>
#include <fcntl.h>
#include <unistd.h>
#include <netdb.h>
#include <poll.h>
#include <openssl/ssl.h>
#include <openssl/err.h>

#define FUNC(name) JNICALL Java_com_soldedex_starOpenSSL_StarOpenSSL_##name
#define TRACE(...) if (debug) fprintf(stderr, "openssl_static: " __VA_ARGS__)
#define MAX_HANDLE 64

static int debug;
static SSL_CTX *ctx;
static SSL *handles[MAX_HANDLE];

/* 所有连接共用的全局客户端上下文 */
static SSL_CTX *client_ctx(void)
{
	if (!ctx)
		ctx = SSL_CTX_new(TLS_client_method());
	return ctx;
}

static SSL *lookup(jint handle)
{
	return (unsigned)handle < MAX_HANDLE ? handles[handle] : NULL;
}

static long now_ms(void)
{
	struct timespec t;
	clock_gettime(CLOCK_MONOTONIC, &t);
	return t.tv_sec * 1000L + t.tv_nsec / 1000000;
}

/* 最多等待 time_out 毫秒（0 不限时）：返回长度，超时 0，失败 -1 */
static int transfer(SSL *ssl, char *buf, int len, int time_out, int writing)
{
	struct pollfd pfd = { SSL_get_fd(ssl), 0, 0 };
	long end = now_ms() + time_out, left;
	int n, err;
	for (;;) {
		ERR_clear_error();
		n = writing ? SSL_write(ssl, buf, len) : SSL_read(ssl, buf, len);
		if (n > 0)
			return n;
		err = SSL_get_error(ssl, n);
		if (err != SSL_ERROR_WANT_READ && err != SSL_ERROR_WANT_WRITE)
			return -1;
		left = end - now_ms();
		if (time_out && left <= 0)
			return 0;
		pfd.events = err == SSL_ERROR_WANT_READ ? POLLIN : POLLOUT;
		if (poll(&pfd, 1, time_out ? (int)left : -1) < 0)
			return -1;
	}
}

JNIEXPORT jboolean FUNC(enabledebug)(JNIEnv *env, jclass cls, jint flag)
{
	debug = flag;
	TRACE("enabledebug(%d)\n", flag);
	return JNI_TRUE;
}

JNIEXPORT jboolean FUNC(RegistSecretKey)(JNIEnv *env, jclass cls, jstring keyPath)
{
	const char *path = (*env)->GetStringUTFChars(env, keyPath, NULL);
	int ok = SSL_CTX_use_certificate_chain_file(client_ctx(), path) == 1
		&& SSL_CTX_use_PrivateKey_file(ctx, path, SSL_FILETYPE_PEM) == 1;
	TRACE("RegistSecretKey(%s) = %d\n", path, ok);
	(*env)->ReleaseStringUTFChars(env, keyPath, path);
	return ok;
}

JNIEXPORT jint FUNC(Init)(JNIEnv *env, jclass cls, jstring ipAddr, jint port, jstring keyPath)
{
	const char *host = (*env)->GetStringUTFChars(env, ipAddr, NULL);
	const char *path = (*env)->GetStringUTFChars(env, keyPath, NULL);
	struct addrinfo hints = { .ai_socktype = SOCK_STREAM }, *res, *ai;
	char service[12];
	int fd = -1, handle = 0;
	SSL *ssl = NULL;
	snprintf(service, sizeof service, "%d", port);
	if (getaddrinfo(host, service, &hints, &res) == 0) {
		for (ai = res; ai && fd < 0; ai = ai->ai_next)
			if (connect(fd = socket(ai->ai_family, SOCK_STREAM, 0), ai->ai_addr, ai->ai_addrlen) != 0) {
				close(fd);
				fd = -1;
			}
		freeaddrinfo(res);
	}
	while (handle < MAX_HANDLE && handles[handle])
		handle++;
	if (fd >= 0 && handle < MAX_HANDLE && (ssl = SSL_new(client_ctx())) && SSL_set_fd(ssl, fd)
		&& SSL_use_certificate_chain_file(ssl, path) == 1
		&& SSL_use_PrivateKey_file(ssl, path, SSL_FILETYPE_PEM) == 1 && SSL_connect(ssl) == 1) {
		fcntl(fd, F_SETFL, O_NONBLOCK);
		handles[handle] = ssl;
	} else {
		SSL_free(ssl);
		close(fd);
		handle = -1;
	}
	TRACE("Init(%s, %d) = %d\n", host, port, handle);
	(*env)->ReleaseStringUTFChars(env, ipAddr, host);
	(*env)->ReleaseStringUTFChars(env, keyPath, path);
	return handle;
}

JNIEXPORT jboolean FUNC(UnInit)(JNIEnv *env, jclass cls, jint handle)
{
	SSL *ssl = lookup(handle);
	TRACE("UnInit(%d) = %d\n", handle, ssl != NULL);
	if (!ssl)
		return JNI_FALSE;
	SSL_shutdown(ssl);
	close(SSL_get_fd(ssl));
	SSL_free(ssl);
	handles[handle] = NULL;
	return JNI_TRUE;
}

JNIEXPORT jobject FUNC(SocketRead)(JNIEnv *env, jclass cls, jint handle, jint max_len, jint time_out)
{
	SSL *ssl = lookup(handle);
	char *buf = malloc(max_len);
	int len = ssl ? transfer(ssl, buf, max_len, time_out, 0) : -1;
	jclass type = (*env)->FindClass(env, "com/soldedex/starOpenSSL/OpenSSLDate");
	jobject date = (*env)->AllocObject(env, type);
	jbyteArray data = (*env)->NewByteArray(env, len > 0 ? len : 0);
	(*env)->SetByteArrayRegion(env, data, 0, len > 0 ? len : 0, (jbyte *)buf);
	(*env)->SetObjectField(env, date, (*env)->GetFieldID(env, type, "socket_data", "[B"), data);
	(*env)->SetIntField(env, date, (*env)->GetFieldID(env, type, "len", "I"), len);
	TRACE("SocketRead(%d, %d, %d) = %d\n", handle, max_len, time_out, len);
	free(buf);
	return date;
}

JNIEXPORT jint FUNC(SocketWrite)(JNIEnv *env, jclass cls, jint handle, jobject openSSLDate, jint time_out)
{
	SSL *ssl = lookup(handle);
	jclass type = (*env)->GetObjectClass(env, openSSLDate);
	jbyteArray data = (*env)->GetObjectField(env, openSSLDate, (*env)->GetFieldID(env, type, "socket_data", "[B"));
	jint len = (*env)->GetIntField(env, openSSLDate, (*env)->GetFieldID(env, type, "len", "I"));
	jbyte *buf = (*env)->GetByteArrayElements(env, data, NULL);
	int ret = ssl ? transfer(ssl, (char *)buf, len, time_out, 1) : -1;
	(*env)->ReleaseByteArrayElements(env, data, buf, JNI_ABORT);
	TRACE("SocketWrite(%d, %d, %d) = %d\n", handle, len, time_out, ret);
	return ret;
}
