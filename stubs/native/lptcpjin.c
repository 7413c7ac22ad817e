/*
 * Stand-in for liblptcpjin, the push SDK's native TCP transport: the JNI functions behind
 * com.syvodor.push.tool.Client (open a connection, send, receive with a time limit, shut down,
 * close), over a plain socket.
 */
#include <jni.h>
#include <netdb.h>
#include <poll.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/types.h>
#include <unistd.h>
#include <errno.h>
#include <fcntl.h>
#include <stdio.h>

/* Connects to host:port within timeoutMillis; the socket's descriptor, or -1. */
JNIEXPORT jint JNICALL Java_com_syvodor_push_tool_Client_nativeOpen(JNIEnv *env, jclass cls,
		jstring host, jint port, jint timeoutMillis) {
	const char *h = (*env)->GetStringUTFChars(env, host, NULL);
	char service[16];
	struct addrinfo hints, *res, *ai;
	int fd = -1;

	if (h == NULL)
		return -1;
	snprintf(service, sizeof service, "%d", (int) port);
	memset(&hints, 0, sizeof hints);
	hints.ai_family = AF_UNSPEC;
	hints.ai_socktype = SOCK_STREAM;
	if (getaddrinfo(h, service, &hints, &res) != 0) {
		(*env)->ReleaseStringUTFChars(env, host, h);
		return -1;
	}
	(*env)->ReleaseStringUTFChars(env, host, h);
	for (ai = res; ai != NULL && fd < 0; ai = ai->ai_next) {
		int s = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
		int flags, err = 0;
		socklen_t len = sizeof err;
		struct pollfd p;

		if (s < 0)
			continue;
		flags = fcntl(s, F_GETFL, 0);
		fcntl(s, F_SETFL, flags | O_NONBLOCK);
		if (connect(s, ai->ai_addr, ai->ai_addrlen) == 0) {
			fcntl(s, F_SETFL, flags);
			fd = s;
			break;
		}
		if (errno == EINPROGRESS) {
			p.fd = s;
			p.events = POLLOUT;
			if (poll(&p, 1, timeoutMillis) == 1
					&& getsockopt(s, SOL_SOCKET, SO_ERROR, &err, &len) == 0 && err == 0) {
				fcntl(s, F_SETFL, flags);
				fd = s;
				break;
			}
		}
		close(s);
	}
	freeaddrinfo(res);
	return fd;
}

/* Sends the first len bytes of data; the count sent, or -1. */
JNIEXPORT jint JNICALL Java_com_syvodor_push_tool_Client_nativeSend(JNIEnv *env, jclass cls,
		jint fd, jbyteArray data, jint len) {
	jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
	int sent = 0;

	if (bytes == NULL)
		return -1;
	while (sent < len) {
		ssize_t n = send(fd, bytes + sent, len - sent, MSG_NOSIGNAL);
		if (n < 0) {
			if (errno == EINTR)
				continue;
			sent = -1;
			break;
		}
		sent += n;
	}
	(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
	return sent;
}

/* Waits up to timeoutMillis for bytes: the count read into buf, 0 if none came, -1 when closed. */
JNIEXPORT jint JNICALL Java_com_syvodor_push_tool_Client_nativeRecv(JNIEnv *env, jclass cls,
		jint fd, jbyteArray buf, jint timeoutMillis) {
	char tmp[4096];
	struct pollfd p;
	int cap = (*env)->GetArrayLength(env, buf);
	int r;
	ssize_t n;

	p.fd = fd;
	p.events = POLLIN;
	r = poll(&p, 1, timeoutMillis);
	if (r == 0 || (r < 0 && errno == EINTR))
		return 0;
	if (r < 0)
		return -1;
	if (cap > (int) sizeof tmp)
		cap = sizeof tmp;
	n = recv(fd, tmp, cap, 0);
	if (n <= 0)
		return -1;
	(*env)->SetByteArrayRegion(env, buf, 0, (jsize) n, (jbyte *) tmp);
	return (jint) n;
}

/* Ends both directions, so that a receive waiting on the socket returns -1. */
JNIEXPORT void JNICALL Java_com_syvodor_push_tool_Client_nativeShutdown(JNIEnv *env, jclass cls,
		jint fd) {
	shutdown(fd, SHUT_RDWR);
}

JNIEXPORT void JNICALL Java_com_syvodor_push_tool_Client_nativeClose(JNIEnv *env, jclass cls,
		jint fd) {
	close(fd);
}
