/*
 * OBEX transport over a serial port, implementing the client, server and base socket interfaces in
 * one class so one instance can act on either side of a link. Construction loads the native
 * library, then runs its native initializer.
 */
package personal.sakaki.io;

/**
 * ネイティブライブラリを用いる、OBEXオーバーシリアルポートのソケット。
 */
class ObexSerialSocket implements ObexClientSocket, ObexServerSocket, ObexSocket {
    ObexSerialSocket() {
        System.loadLibrary("ksjobex");
        // Runs after loadLibrary because a native method can only be linked once its library is
        // loaded; called first, it throws UnsatisfiedLinkError.
        nativeInit();
    }

    static native void nativeInit();

    public void setParameter(Object p) {
        // do nothing
    }

    public int getMTU() {
        // not implemented.
        return -1;
    }

    public void open() throws ObexException {
        // not implemented.
    }

    public void close() throws ObexException {
        // not implemented.
    }

    public int receive(byte[] buffer, int offset, int length) throws ObexException {
        // not implemented.
        return -1;
    }

    public int send(byte[] buffer, int offset, int length) throws ObexException {
        // not implemented.
        return -1;
    }

    public void connect() throws ObexException {
        // not implemented.
    }

    public void accept() throws ObexException {
        // not implemented.
    }
}
