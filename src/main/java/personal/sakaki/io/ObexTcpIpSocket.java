package personal.sakaki.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * OBEX over TCP/IP用の基底ソケットクラスです。
 */
abstract class ObexTcpIpSocket implements ObexSocket {
//  =========================================================================
    
//  package ============================================================
    /** InputStreamオブジェクト */
    InputStream inputStream = null;
    /** OutputStreamオブジェクト */
    OutputStream outputStream = null;
    
//  public =============================================================
    /**
     * 最大パケットサイズを取得します。
     * 
     * @return 最大パケットサイズ
     */
    public int getMTU() {
        // This is a fixed limit and does not depend on the connection.
        return 2048;
        
    }

    /**
     * 受信します。
     * 
     * @param buffer バッファ
     * @param offset オフセット
     * @param length 受信バイト数
     * @return 受信バイト数
     * @throws ObexException 継続不能なエラーが発生しました。
     */
    public int receive(byte[] buffer, int offset, int length) throws ObexException {
        // An IOException and end of stream are treated alike, and both end as DISCONNECTED.
        int result = -1;
        try {
            // The streams are set only by open or accept. A read may return fewer bytes than
            // length, so callers must loop until they have enough. A length of 0 returns 0.
            result = this.inputStream.read(buffer, offset, length);
        } catch (IOException ignore) {
            // 無視
        }
        if (result == -1) {
            // 失敗したのでコネクションアボートとする
            throw new ObexException(
                    ObexException.DISCONNECTED, "入力が途絶えました。");
        }
        return result;
    }

    /**
     * 送信します。
     * 
     * @param buffer バッファ
     * @param offset オフセット
     * @param length 送信バイト数
     * @return 送信バイト数
     * @throws ObexException 継続不能なエラーが発生しました。
     */
    public int send(byte[] buffer, int offset, int length) throws ObexException {
        try {
            this.outputStream.write(buffer, offset, length);
        } catch (IOException ioe) {
            // failed to send
            throw new ObexException(
                    ObexException.DISCONNECTED, "出力に失敗しました。");
        }
        // OutputStream.write either writes every byte or throws, so the requested length is
        // returned.
        return length;
    }
    
    /**
     * 切断します。
     *
     * @throws ObexException 継続不能なエラーが発生しました。
     */
    public void close() throws ObexException {
        // Errors are ignored and the fields are set to null, so close can be called repeatedly.
        // Subclasses call this before closing their sockets.
        if (this.inputStream != null) {
            try {
                this.inputStream.close();
            } catch (IOException ignore1) {
                // 無視
            }
            this.inputStream = null;
        }
        if (this.outputStream != null) {
            try {
                this.outputStream.close();
            } catch (IOException ignore1) {
                // 無視
            }
            this.outputStream = null;
        }
    }
//  =========================================================================
}
