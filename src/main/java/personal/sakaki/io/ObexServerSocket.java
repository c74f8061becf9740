/*
 * Server-side transport contract: the base socket operations plus accept for the server side of a
 * link.
 */
package personal.sakaki.io;

/**
 * OBEXオーバー物理トランスポートの
 * サーバ側が使用する実装クラスとなる。
 *
 */
public interface ObexServerSocket extends ObexSocket {
	void accept() throws ObexException;	
}
