package personal.sakaki.io;

/**
 * OBEXクライアントの接続のインターフェースです。
 */
public interface ObexClientSocket extends ObexSocket {
	/**
	 * サーバに対して接続を試みます。
	 * 
	 * @throws ObexException 外部リソースとの通信に問題があった場合
	 */
	public void connect() throws ObexException;
}
