/*
 * Wraps a native IrDA handle shared by the client and server subclasses, which set the handle
 * field. The static block loads the ksjobex library and calls nativeInit once, when the class is
 * initialized and before any other native call can run. send and receive pass the handle straight
 * to native code and turn a result of zero or less into a DISCONNECTED exception, so any count
 * they return is positive.
 */
package personal.sakaki.io;

/**
 * OBEX赤外線用ObexSocketです。
 *
 */
abstract class ObexInfraredSocket implements ObexSocket {

	static {
		// If the library cannot be loaded, loadLibrary throws and class initialization fails, so
		// no subclass can be created.
		System.loadLibrary("ksjobex");
		nativeInit();
	}

	//--- Native Methods ---------------------------------------

	/**
	 * IrDA接続リソースを初期化する
	 */
	static native void nativeInit();
	
	/**
	 * 指定したIrDAポートを読み込む。
	 * @return 読み込んだバイト数
	 */
	static native int nativeReceive(int handle, byte[] buff, int offset, int count);
	
	/**
	 * 指定したIrDAポートに書き込む。
	 * @return 書き込んだバイト数
	 */
	static native int nativeSend(int handle, byte[] buff, int offset, int count);

	/**
	 * IrDA接続リソースを確保する
	 * @return 確保したHandle Openできなかった場合は -1
	 */
	static native int nativeOpen();

	/**
	 * 指定したIrDA接続リソースを解放する
	 */
	static native boolean nativeClose(int handle);

	/**
	 * IrDA接続リソースのMTUを取得する
	 */
	static native int nativeGetMTU(int handle);


	//--- Member Fields -------------------------------

	/** 接続に対するハンドル */
	int handle;
	
	
	//--- Methods -------------------------------------------
	
	/* ************************************************ */
	public void setParameter(Object parameter) {
		// Only null is accepted: setParameter(null) returns, and any other object throws.
		if (parameter != null) {
			throw new IllegalArgumentException(
				"IrDAはパラメータを必要としません。");
		}
	}
	
	/* ************************************************ */
	public int getMTU() {
		// Uses whichever handle is current: on the client it is set after open, on the server
		// after accept.
		return nativeGetMTU(handle);
	}
	
	/* ************************************************ */
	public int receive(byte buff[], int offset, int length)
		throws ObexException {
		int len = nativeReceive(this.handle, buff, offset, length);
		// A native result of 0 is treated like a negative one, so a caller never sees a
		// zero-length read.
		if (len <= 0) {
			throw new ObexException(
				ObexException.DISCONNECTED,
				"予期しない接続解除が行われました。");
		}
		return len;
	}

	/* ************************************************ */
	public int send(byte buff[], int offset, int length)
		throws ObexException {
		int len = nativeSend(this.handle, buff, offset, length);
		if (len <= 0) {
			throw new ObexException(
				ObexException.DISCONNECTED,
				"予期しない接続解除が行われました。");
		}
		return len;
	}
	
}
