/*
 * STAND-IN for the native IrDA binding "ksjobex" (libksjobex.so).
 * 赤外線デバイスの無いマシンで使う代替です。IrDAの代わりに、このマシン内の
 * Unixドメインソケット（抽象名前空間の "ksjobex-irda"）でサーバとクライアントを
 * つなぎ、バイト列を実際に受け渡します。MTUはこの代替リンクの固定値です。
 * ObexInfraredSocket / ObexInfraredClientSocket / ObexInfraredServerSocket の
 * nativeメソッドだけを実装します。
 */
#include <jni.h>

#include <errno.h>
#include <stddef.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/un.h>
#include <unistd.h>

/* 代替リンクのMTU */
#define LINK_MTU 2048
/* 接続先の探索：サーバが待ち受けを始めるまで待つ回数と間隔 */
#define DISCOVERY_TRIES 20
#define DISCOVERY_WAIT_US 100000

static const char LINK_NAME[] = "ksjobex-irda";

static socklen_t link_address(struct sockaddr_un *address)
{
	memset(address, 0, sizeof(*address));
	address->sun_family = AF_UNIX;
	/* 先頭のNULで抽象名前空間を指定する（ファイルを作らない） */
	memcpy(address->sun_path + 1, LINK_NAME, sizeof(LINK_NAME) - 1);
	return offsetof(struct sockaddr_un, sun_path) + sizeof(LINK_NAME);
}

JNIEXPORT void JNICALL
Java_personal_sakaki_io_ObexInfraredSocket_nativeInit(JNIEnv *env, jclass cls)
{
	/* 初期化するリソースは無い */
}

JNIEXPORT jint JNICALL
Java_personal_sakaki_io_ObexInfraredSocket_nativeOpen(JNIEnv *env, jclass cls)
{
	return socket(AF_UNIX, SOCK_STREAM, 0);
}

JNIEXPORT jboolean JNICALL
Java_personal_sakaki_io_ObexInfraredSocket_nativeClose(JNIEnv *env, jclass cls, jint handle)
{
	return close(handle) == 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL
Java_personal_sakaki_io_ObexInfraredSocket_nativeGetMTU(JNIEnv *env, jclass cls, jint handle)
{
	return LINK_MTU;
}

JNIEXPORT jint JNICALL
Java_personal_sakaki_io_ObexInfraredSocket_nativeReceive(JNIEnv *env, jclass cls,
		jint handle, jbyteArray buff, jint offset, jint count)
{
	jbyte *data = malloc(count > 0 ? count : 1);
	ssize_t received;
	if (data == NULL) {
		return -1;
	}
	do {
		received = recv(handle, data, count, 0);
	} while (received < 0 && errno == EINTR);
	if (received > 0) {
		(*env)->SetByteArrayRegion(env, buff, offset, (jsize)received, data);
	}
	free(data);
	return (jint)received;
}

JNIEXPORT jint JNICALL
Java_personal_sakaki_io_ObexInfraredSocket_nativeSend(JNIEnv *env, jclass cls,
		jint handle, jbyteArray buff, jint offset, jint count)
{
	jbyte *data = malloc(count > 0 ? count : 1);
	ssize_t sent;
	if (data == NULL) {
		return -1;
	}
	(*env)->GetByteArrayRegion(env, buff, offset, count, data);
	do {
		/* 切断済みの相手に書いてもSIGPIPEで落とさない */
		sent = send(handle, data, count, MSG_NOSIGNAL);
	} while (sent < 0 && errno == EINTR);
	free(data);
	return (jint)sent;
}

JNIEXPORT jboolean JNICALL
Java_personal_sakaki_io_ObexInfraredClientSocket_nativeConnect(JNIEnv *env, jclass cls, jint handle)
{
	struct sockaddr_un address;
	socklen_t length = link_address(&address);
	int i;
	for (i = 0; i < DISCOVERY_TRIES; i++) {
		if (connect(handle, (struct sockaddr *)&address, length) == 0) {
			return JNI_TRUE;
		}
		/* 失敗したソケットは新しいものに差し替えてから再試行する */
		int fresh = socket(AF_UNIX, SOCK_STREAM, 0);
		if (fresh < 0 || dup2(fresh, handle) < 0) {
			if (fresh >= 0) {
				close(fresh);
			}
			return JNI_FALSE;
		}
		close(fresh);
		usleep(DISCOVERY_WAIT_US);
	}
	return JNI_FALSE;
}

JNIEXPORT jint JNICALL
Java_personal_sakaki_io_ObexInfraredServerSocket_nativeAccept(JNIEnv *env, jclass cls, jint handle)
{
	struct sockaddr_un address;
	socklen_t length = link_address(&address);
	int connected;
	if (bind(handle, (struct sockaddr *)&address, length) != 0
			|| listen(handle, 1) != 0) {
		return -1;
	}
	do {
		connected = accept(handle, NULL, NULL);
	} while (connected < 0 && errno == EINTR);
	return connected;
}
