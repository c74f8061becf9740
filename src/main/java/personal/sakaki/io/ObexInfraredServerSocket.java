/*
 * Manages the server side of an infrared OBEX link with two native handles. listenHandle, set by
 * open, waits for peers; the inherited handle, set by accept, carries the connection that send and
 * receive use. The order is open, then accept, then data transfer, with one accept allowed per
 * open. close releases both handles and resets them to -1 so open can run again, and finalize
 * calls close as a fallback.
 */
package personal.sakaki.io;

/**
 * OBEX赤外線サーバー用ObexSocketです。
 */
class ObexInfraredServerSocket
	extends ObexInfraredSocket
	implements ObexServerSocket {
	
	//--- PRIVATE Member Fields -------------------------------
	
	/** 外部受付用ポートハンドル */
	private int listenHandle = -1;

	
	/**
	 * 指定したHandleを元にIrDAの接続を待ち受ける。
	 * @return 接続したHandle 接続できなかった場合は -1
	 */
	static native int nativeAccept(int handle);
	
	
	//--- Constructor -----------------------------------------
	
	ObexInfraredServerSocket() {
		super();
		// The connection handle stays -1 until accept succeeds, which is how accept detects a
		// repeated call.
		this.handle = -1;
	}

	//--- ObexServerSocket Method ------------------------------

	/* ************************************************ */
	public void open() throws ObexException {
		if (this.listenHandle != -1) {
			throw new ObexException(
				ObexException.INTERNAL_ERROR,
				"openメソッドをcloseメソッドで閉じる前に再度呼び出しました。");
		}
		this.listenHandle = nativeOpen();
		if (this.listenHandle == -1) {
			throw new ObexException(
				ObexException.NO_RESOURCE,
				"赤外線リソースの確保に失敗しました。");
		}
	}
	
	/* ************************************************ */
	public void accept() throws ObexException {
		if (this.listenHandle == -1) {
			throw new ObexException(
				ObexException.INTERNAL_ERROR,
				"オープンされていません。");
		}
		if (this.handle != -1) {
			throw new ObexException(
				ObexException.INTERNAL_ERROR,
				"既にaccept済みです。");
		}
		
		// When the result is -1, the listening handle stays open and the connection handle stays
		// -1, so accept can be retried without reopening.
		this.handle = nativeAccept(this.listenHandle);							
		if (this.handle == -1) {
			throw new ObexException(
				ObexException.CONNECT_FAILURE,
				"接続に失敗しました。");
		}
	}
	
	/* ************************************************ */
	public void close() throws ObexException {
		if (this.listenHandle != -1) {
			nativeClose(this.listenHandle);
		}
		if (this.handle != -1) {
			nativeClose(this.handle);
		}
		this.handle = -1;
		this.listenHandle = -1;
	}


	/* ************************************************ */
	protected void finalize() throws Throwable {
		close();
		super.finalize();
	}
}
