/*
 * Manages the client side of an infrared OBEX link through a native handle that is -1 whenever no
 * resource is held. Calls must go open, then connect, before the inherited send and receive use
 * the handle. close releases the handle and may be called at any time, and finalize calls close as
 * a fallback.
 */
package personal.sakaki.io;

/**
 * OBEX赤外線クライアント用ObexSocketです。
 */
class ObexInfraredClientSocket
	extends ObexInfraredSocket
	implements ObexClientSocket {
	
	/**
	 * 指定したHandleで接続先に接続する。
	 * @return 接続できた場合は true
	 */
	static native boolean nativeConnect(int handle);
	
	//--- Constructor -----------------------------------------
	
	ObexInfraredClientSocket() {
		super();
		this.handle = -1;
	}
	
	
	//--- ObexClientSocket Method ------------------------------

	/* ************************************************ */
	public void open() throws ObexException {
		// Rejecting a second open keeps the earlier native handle from being overwritten without
		// being released.
		if (this.handle != -1) {
			throw new ObexException(
				ObexException.INTERNAL_ERROR,
				"openメソッドをcloseメソッドで閉じる前に再度呼び出しました。");
		}
		this.handle = nativeOpen();
		if (this.handle == -1) {
			throw new ObexException(
				ObexException.NO_RESOURCE,
				"赤外線リソースの確保に失敗しました。");
		}
	}
	
	/* ************************************************ */
	public void connect() throws ObexException {
		if (this.handle == -1) {
			throw new ObexException(
				ObexException.INTERNAL_ERROR,
				"オープンされていません。");
		}
		// A failed connect leaves the handle set, so close is still needed to free it.
		if (!nativeConnect(this.handle)) {
			throw new ObexException(
				ObexException.TARGET_NOT_FOUND,
				"接続対象の検索に失敗しました。");
		}
	}
	
	/* ************************************************ */
	public void close() throws ObexException {
		if (this.handle != -1) {
			nativeClose(this.handle);
		}
		// Resetting to -1 lets close run again harmlessly and lets open be called again.
		this.handle = -1;
	}

	/* ************************************************ */
	protected void finalize() throws Throwable {
		close();
		super.finalize();
	}
}
