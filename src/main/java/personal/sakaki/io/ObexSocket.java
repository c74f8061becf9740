/*
 * Transport contract shared by client and server sockets: configuration, MTU query, open and
 * close, and send or receive over an array slice given by offset and length.
 */
package personal.sakaki.io;

/**
 * OBEXオーバー物理トランスポートを実現するクラスの
 * ベースとなるインタフェース。
 */
public interface ObexSocket {
	void setParameter(Object p);
	int getMTU();
	void open() throws ObexException;
	void close() throws ObexException;
	int receive(byte[] b, int off, int len) throws ObexException;
	int send(byte[] b, int off, int len) throws ObexException;
}
