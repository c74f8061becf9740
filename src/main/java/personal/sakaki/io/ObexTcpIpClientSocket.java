/*
 * Wraps an already connected TCP socket as the client end of an OBEX link. The caller passes the
 * Socket through setParameter, then open copies its streams into the inherited fields that send
 * and receive use, while connect does nothing. Closing releases those streams through the base
 * class before the socket itself.
 */
package personal.sakaki.io;

import java.io.IOException;
import java.net.Socket;

/**
 * OBEX over TCP/IP用版 クライアントソケットのクラスです。
 */
class ObexTcpIpClientSocket extends ObexTcpIpSocket implements ObexClientSocket {
//  =========================================================================
    
//  private ============================================================
    /** Socketオブジェクト */
    private Socket socket;
    
//  constructor ========================================================
    ObexTcpIpClientSocket() {
    }
    
//  public =============================================================
    public void setParameter(Object param) {
        // Any other type is rejected, including null, since instanceof is false for null.
        if (param instanceof Socket) {
            // 引数はクライアントソケットなのでOK
            this.socket = (Socket)param;
        } else {
            throw new IllegalArgumentException("Socketオブジェクトではありません。");
        }
    }
    
    /**
     * オープンします。
     * クライアント側では、既にアクセプト後であるので
     * 入出力ストリームのインスタンスを生成するのみです。
     * 
     * @throws ObexException COBEX例外
     */
    public void open() throws ObexException {
        try {
            // Relies on setParameter having stored a Socket beforehand.
            this.inputStream = this.socket.getInputStream();
            this.outputStream = this.socket.getOutputStream();
        } catch (IOException ioe) {
            // An I/O failure here is reported as a lost connection rather than passed on.
            throw new ObexException(ObexException.DISCONNECTED, "接続が閉じられています。");
        }
    }

    /**
     * 接続します。
     * クライアント側では、既にアクセプト後であるので
     * 何も実行しません。
     *
     * @throws ObexException 接続に失敗しました。
     * @see personal.sakaki.io.ObexClientSocket#connect()
     */
    public void connect() throws ObexException {
        // 何もしない
    }

    /**
     * 切断します。
     * 
     * @throws ObexException 継続不能なエラーが発生しました。
     */
    public void close() throws ObexException {
        super.close();
        // The null check and the reset below let close run again harmlessly, as finalize calls it
        // even after an explicit close.
        if (this.socket != null) {
            try {
                this.socket.close();
            } catch (IOException ignore1) {
                // 無視
            }
            this.socket = null;
        }
    }
    
    protected void finalize() throws Throwable {
        try {
            this.close();
        } catch (Throwable ignore) {
            // 無視
        }
        super.finalize();
    }
//  =========================================================================
}
