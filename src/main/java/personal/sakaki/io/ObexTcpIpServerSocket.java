/*
 * Serves one OBEX link over TCP and accepts either a listening ServerSocket or an already accepted
 * Socket through setParameter. When a ServerSocket is held, accept waits for a connection;
 * otherwise it uses the stored Socket. In both cases accept then binds the socket's streams to the
 * inherited fields that the base class reads and writes. open does nothing here, so accept is the
 * call that makes the link usable. close releases the streams first, then the client socket and
 * finally the listening socket.
 */
package personal.sakaki.io;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * OBEX over TCP/IP用のサーバソケットクラスです。
 */
class ObexTcpIpServerSocket extends ObexTcpIpSocket implements ObexServerSocket {
//  =========================================================================
    
//  private ============================================================
    /** ServerSocketオブジェクト */
    private ServerSocket serverSocket;
    /** Socketオブジェクト */
    private Socket clientSocket;
    
//  constructor ========================================================
    ObexTcpIpServerSocket() {
    }
    
//  public =============================================================
    public void setParameter(Object param) {
        // Calling this with both types sets both fields, and a Socket set first is then replaced
        // by the one accept obtains.
        if (param instanceof ServerSocket) {
            // 引数はサーバソケットなのでOK
            this.serverSocket = (ServerSocket)param;
        } else if (param instanceof Socket) {
            // 引数はクライアントソケットなのでOK
            this.clientSocket = (Socket)param;
        } else {
            throw new IllegalArgumentException(
                    "ServerSocketでもSocketオブジェクトではありません。");
        }
    }
    
    public void open() throws ObexException {
        // 何もしない
    }
    
    public void accept() throws ObexException {
        // まずはアクセプトする
        if (this.serverSocket != null) {
            try {
                // Blocks until a peer connects.
                this.clientSocket = this.serverSocket.accept();
            } catch (IOException ioe) {
                throw new ObexException(
                        ObexException.TARGET_NOT_FOUND,
                        "acceptに失敗しました。");
            }
        }
        try {
            // Without a ServerSocket this depends on a Socket having been supplied through
            // setParameter.
            this.inputStream = this.clientSocket.getInputStream();
            this.outputStream = this.clientSocket.getOutputStream();
        } catch (IOException ioe) {
            throw new ObexException(
                    ObexException.DISCONNECTED, 
                    "予期しない接続切断が発生しました。");
        }
    }

    /**
     * 切断します。
     * 
     * @throws ObexException 継続不能なエラーが発生しました。
     */
    public void close() throws ObexException {
        super.close();
        if (this.clientSocket != null) {
            try {
                this.clientSocket.close();
            } catch (IOException ignore1) {
                // 無視
            }
            this.clientSocket = null;
        }
        // The listening socket is closed too, so another accept needs a new ServerSocket first.
        if (this.serverSocket != null) {
            try {
                this.serverSocket.close();
            } catch (IOException ignore1) {
                // 無視
            }
            this.serverSocket = null;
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
