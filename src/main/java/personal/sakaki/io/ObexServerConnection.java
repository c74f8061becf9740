/*
 * Implements the server side of an OBEX session over a socket obtained from ObexManager. accept
 * must come first: it loops over incoming CONNECT packets, answering Unauthorized with a fresh
 * challenge until the client's digest verifies, or Success at once when no authentication is
 * configured, and then fixes the send and receive MTU. After that, receiveRequest and sendResponse
 * must alternate, tracked by requestReceived, and authenticate may be called between them.
 * resetReceived clears per-request header state and resetOutgoing clears outgoing state, each
 * extending the inherited version.
 */
package personal.sakaki.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * OBEXのサーバ機能を提供するコネクション。
 * accept()メソッドでクライアントからのCONNECTを受け付けた後、
 * receiveRequestメソッドでリクエストを受信し、sendResponseメソッドでレスポンスを送信する。
 * 認証が必要な場合は、リクエスト受信後にauthenticateメソッドを呼び出す。
 * GETオペレーションでは、sendResponseメソッドに渡したストリームのデータが
 * BODY/END-OF-BODYヘッダにより送信される。
 */
public final class ObexServerConnection extends ObexConnection {
    /**
     * Opcode of the last received packet, including the final bit 0x80. It is -1 until a request
     * arrives, and resetReceived sets it back to -1.
     */
    private int operation = -1;
    /**
     * Flags byte of a SETPATH request, or -1 otherwise; the isSetPath accessors throw while it is
     * -1.
     */
    private int setPathFlags = -1;
    /**
     * Set once accept finishes and never cleared here, so accept can succeed only once per object.
     */
    private boolean accepted;
    /**
     * True from the end of receiveRequest until sendResponse completes, which enforces the
     * request/response alternation.
     */
    private boolean requestReceived;
    /**
     * While true, getExtraHeaders adds a challenge header to the next headers that
     * buildHeaderBytes assembles.
     */
    private boolean challengeSent;
    private boolean authRetry;

    ObexServerConnection(ObexServerSocket os) {
        this.socket = os;
        resetReceived();
        resetOutgoing();
    }

    /**
     * Runs before each packet is read, so the nonce, user name or challenge from an earlier
     * exchange cannot be mistaken for the current one.
     */
    final void resetReceived() {
        super.resetReceived();
        operation = -1;
        setPathFlags = -1;
        nonce = null;
        username = null;
        authChallenge = null;
        contentLength = 0;
    }

    /**
     * Clearing challengeSent stops later responses from carrying the challenge header again.
     */
    final void resetOutgoing() {
        super.resetOutgoing();
        challengeSent = false;
        authRetry = false;
    }

    public final void accept() throws ObexException {
        if (closed) {
            throw new IllegalStateException("既にclose済みです。");
        }
        if (accepted) {
            throw new IllegalStateException("既にaccept済みです。");
        }
        // The socket is opened only here, not in the constructor.
        socket.open();
        ((ObexServerSocket) socket).accept();
        resetReceived();
        byte[] pkt;
        int maxlen;
        do {
            // CONNECTオペレーションを受信
            byte[] req = receivePacket();
            // ABORT is tested before the CONNECT test so the caller gets ObexException.ABORT
            // rather than ILLEGAL_PACKET.
            if ((req[0] & 0xff) == ABORT) {
                throw new ObexException(ObexException.ABORT, "ABORTオペレーションを受信しました。");
            }
            if ((req[0] & 0xff) != CONNECT) {
                throw new ObexException(ObexException.ILLEGAL_PACKET, "CONNECTオペレーション以外のオペレーションを受信しました。");
            }
            // 最大パケット長を認識
            maxlen = ((req[5] & 0xff) << 8) + (req[6] & 0xff);
            if (maxlen < 0x10) {
                throw new ObexException(ObexException.ILLEGAL_PACKET, "受信した最大パケットサイズが小さすぎます。");
            }
            // ヘッダの適用
            try {
                // With a null output stream, any IOException from parseHeaders is ignored.
                parseHeaders(req, 7, null);
            } catch (IOException e) {
                // do nothing.
            }
            // 認証フレーム構築
            resetOutgoing();
            int retval;
            // Without authentication, the reply is 0xA0 (Success with the final bit set), which
            // ends the loop after one CONNECT.
            if (!hasAuthentication()) {
                // 認証なし
                retval = 0xa0;
            } else {
                boolean verified = false;
                if (authResponse != null) {
                    // A response header without the client's own challenge is rejected outright
                    // rather than answered with a new challenge.
                    if (authChallenge == null) {
                        // 認証応答はあるが、Authenticate Challengeが無い
                        throw new ObexException(ObexException.INIQUITY_HEADER, "Authenticate Challengeが送られてきませんでした。");
                    }
                    parseAuthResponse(authResponse);
                    parseAuthChallenge(authChallenge);
                    if (digest == null) {
                        throw new ObexException(ObexException.INIQUITY_HEADER, "あるべきRequestDigest情報が存在しませんでした。");
                    }
                    if (nonce == null) {
                        throw new ObexException(ObexException.INIQUITY_HEADER, "あるべきNonce情報が存在しませんでした。");
                    }
                    // ダイジェスト一致時、uid要求指定ならユーザidも検証
                    verified = verifyDigest(digest, username)
                            && ((outOptions & 1) == 0
                                || userId == null
                                || username != null && username.equals(userId));
                }
                if (verified) {
                    authRetry = false;
                    challengeSent = false;
                    retval = 0xa0;
                } else {
                    // Nonceを生成し、認証を要求
                    challengeNonce = createNonce();
                    challengeSent = true;
                    authRetry = false;
                    retval = 0xc1;          // Unauthorized-ResponseでChallenge送信
                }
            }
            // CONNECTレスポンスパケットの構築・送信
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            // The response is laid out as code, two length bytes patched below, version 0x10,
            // flags 0, and this side's MTU, followed by headers.
            bo.write(retval);   // resp code
            bo.write(0);            // len
            bo.write(0);            // len
            bo.write(0x10);         // version
            bo.write(0);            // flags
            // write(int) keeps only the low 8 bits, so shifting by 8 yields the high byte. For
            // example, an MTU of 0x2000 is written as 0x20 0x00.
            bo.write(socket.getMTU() >>> 8);      // mtu
            bo.write(socket.getMTU());              // mtu low
            try {
                bo.write(this.buildHeaderBytes());
                bo.close();
            } catch (IOException e) {
                // do nothing.
            }
            // パケット長の設定
            pkt = bo.toByteArray();
            // The length is patched after assembly. A reply with no headers is 7 bytes, giving
            // 0x00 0x07.
            pkt[1] = (byte) (pkt.length >>> 8);
            pkt[2] = (byte) pkt.length;
            if (pkt.length > getSendMTU()) {
                // 最大パケットサイズより送信パケットが大きい
                throw new ObexException(ObexException.HEADER_TOO_LARGE, "CONNECTオペレーションに対するレスポンス用ヘッダが大きすぎます。");
            }
            sendPacket(pkt);
            // 認証に成功するまでCONNECTの受信を継続する
        } while ((pkt[0] & 0xff) != 0xa0);
        // The sending limit is the smaller of the client's maximum and this socket's MTU. For
        // example, a client maximum of 1024 and a socket MTU of 8192 give 1024.
        sendMtu = Math.min(maxlen, socket.getMTU());
        receiveMtu = socket.getMTU();
        resetOutgoing();
        accepted = true;
    }

    public final void receiveRequest(OutputStream os) throws IOException {
        if (closed) {
            throw new IllegalStateException("既にclose済みです。");
        }
        if (!accepted) {
            throw new IllegalStateException("acceptを実行していません。");
        }
        if (requestReceived) {
            throw new IllegalStateException("レスポンスを送信していません。");
        }
        resetReceived();
        byte[] pkt = receivePacket();
        operation = pkt[0] & 0xff;
        // Requests start headers after the 3-byte opcode and length. SETPATH adds a flags byte and
        // a constants byte, so its headers start at 5 and its flags sit at index 3.
        int headIndx = 3;
        switch (operation) {
            case CONNECT:
                throw new ObexException(ObexException.ILLEGAL_PACKET, "接続後に再度CONNECTリクエストが行われました。");
            case SETPATH:
                headIndx += 2;
                setPathFlags = pkt[3] & 0xff;
                break;
        }
        parseHeaders(pkt, headIndx, os);
        // While the final bit is clear the request continues. Each part is answered with a bare
        // 3-byte 0x90 (Continue), and the next packet's headers and body bytes are appended to os.
        // A part must keep the same opcode ignoring the final bit.
        while ((operation & 0x80) == 0) {
            byte[] ret = new byte[3];
            ret[0] = (byte) 0x90;
            ret[1] = 0x00; ret[2] = (byte) ret.length;
            sendPacket(ret);
            pkt = receivePacket();
            parseHeaders(pkt, 3, os);
            if ((pkt[0] & 0xff) == ABORT) {
                throw new ObexException(ObexException.ABORT, "ABORTオペレーションを受信しました。");
            }
            if ((operation & 0x7f) != (pkt[0] & 0x7f)) {
                throw new ObexException(ObexException.ILLEGAL_PACKET, "分割されたオペレーションの受信中に他のオペレーションに遷移しました。");
            }
            operation = pkt[0] & 0xff;
        }
        requestReceived = true;
    }

    /**
     * body is set only when an END-OF-BODY header was seen.
     */
    public final void receiveRequest() throws ObexException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            receiveRequest(out);
            out.close();
            if (endOfBody) {
                body = out.toByteArray();
            }
        } catch (ObexException e) {
            // Rethrown unchanged so it is not wrapped by the IOException branch below.
            throw e;
        } catch (IOException e) {
            throw new ObexException(ObexException.UNKNWON_ERROR, e.getMessage());
        }
    }

    public final int getOperation() {
        if (operation == -1) {
            throw new IllegalStateException("データを受信していません。");
        }
        return operation;
    }

    public final void sendResponse(int code, InputStream is) throws IOException {
        if (closed) {
            throw new IllegalStateException("既にclose済みです。");
        }
        // A stream may be supplied only for GET (0x03 ignoring the final bit).
        if ((operation & 0x7f) != 0x03 && (is != null)) {
            throw new IllegalArgumentException("GETオペレーション以外はBODYおよびEND-OF-BODYヘッダによるデータ転送を行えません。");
        }
        if (!requestReceived) {
            throw new IllegalStateException("リクエストを受信していません。");
        }
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        if (is != null) {
            // With a stream, the first reply is always 0x90 (Continue), whatever code is given. It
            // carries only headers, and the body follows in later packets.
            bo.write(0x90); // 常に継続（bodyが残っている可能性がある）
        } else {
            bo.write(code | 0x80);
        }
        bo.write(0x00); bo.write(0x00);
        try {
            bo.write(this.buildHeaderBytes());
            bo.close();
        } catch (IOException e) {
            // do nothing.
        }
        byte[] pkt = bo.toByteArray();
        pkt[1] = (byte) (pkt.length >>> 8);
        pkt[2] = (byte) pkt.length;
        sendPacket(pkt);

        // Saved before resetReceived sets operation to -1, since each following GET packet is
        // checked against it.
        int srcop = operation;
        resetReceived();
        if (is != null) {
            // ストリームが指定された時（GET）、データを送信
            int len = 0, maxlen = getSendMTU() - 6;
            byte[] body = new byte[maxlen];
            while (true) {
                // 要求を受信
                pkt = receivePacket();
                parseHeaders(pkt, 3, null);
                if ((pkt[0] & 0xff) == ABORT) {
                    throw new ObexException(ObexException.ABORT, "ABORTオペレーションを受信しました。");
                }
                // Each client GET packet with the same opcode receives exactly one chunk. When the
                // stream is exhausted, the reply is the final code with an empty END-OF-BODY
                // header (0x49, length 3), and the loop ends.
                if ((pkt[0] & 0x7f) == (srcop & 0x7f)) {
                    ByteArrayOutputStream subbo = new ByteArrayOutputStream();
                    // 送信データをセット
                    if ((len = is.read(body)) == -1) {
                        // 送信終了。End-of-Bodyを送信
                        subbo.write(code | 0x80);
                        subbo.write(0x00); subbo.write(0x00);
                        subbo.write(0x49);
                        subbo.write(0x00); subbo.write(0x03);
                    } else {
                        // 送信継続。まだデータがある
                        subbo.write(0x90);
                        subbo.write(0x00); subbo.write(0x00);
                        subbo.write(0x48);
                        // The BODY header length includes its own 3 bytes. For example, 100 data
                        // bytes give 103, written as 0x00 0x67.
                        subbo.write((len + 3) >>> 8); subbo.write(len + 3);
                        subbo.write(body, 0, len);
                    }
                    subbo.close();
                    byte[] subpkt = subbo.toByteArray();
                    subpkt[1] = (byte) (subpkt.length >>> 8);
                    subpkt[2] = (byte) subpkt.length;
                    sendPacket(subpkt);
                    if (len == -1) {
                        break; // 送信終了
                    }
                } else {
                    throw new ObexException(ObexException.ILLEGAL_PACKET, "リクエストの途中でオペレーションコードが変わりました。");
                }
            } // end while;
        }
        // Clearing requestReceived allows the next receiveRequest call.
        resetOutgoing();
        requestReceived = false;
    }

    /**
     * Any outBody is sent as a stream, so having outBody set on a non-GET request raises
     * IllegalArgumentException from the overload.
     */
    public final void sendResponse(int code) throws ObexException {
        InputStream bais = null;
        if (outBody != null) {
            bais = new ByteArrayInputStream(outBody);
        }
        try {
            sendResponse(code, bais);
        } catch (ObexException e) {
            throw e;
        } catch (IOException e) {
            throw new ObexException(ObexException.UNKNWON_ERROR, e.getMessage());
        }
    }

    /**
     * Returns null rather than an empty array when there is nothing to add; the only possible
     * extra header is the authentication challenge.
     */
    final byte[][] getExtraHeaders() throws ObexException {
        Vector vector = new Vector();
        if (challengeSent) {
            vector.addElement(buildChallengeBytes());
        }
        byte[][] headers = null;
        if (vector.size() != 0) {
            headers = new byte[vector.size()][];
            for (int i = 0; i < vector.size(); i++) {
                headers[i] = (byte[]) vector.elementAt(i);
            }
        }
        return headers;
    }

    /**
     * Accepts charset codes from ASCII through ISO_8859_9 inclusive, or UNICODE; any other code
     * throws.
     */
    public final void setRealm(int type, String realm) {
        if ((type >= ASCII && type <= ISO_8859_9) || (type == UNICODE)) {
            this.outRealmCharset = type;
            this.outRealm = realm;
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Bit 1 of outOptions also makes accept and authenticate require the client's user name to
     * match userId.
     */
    public final void setRequestUserId(boolean flg) {
        if (flg) {
            outOptions |= 1;
        } else {
            outOptions &= ~1;
        }
    }

    public final void setReadOnly(boolean flg) {
        if (flg) {
            outOptions |= 2;
        } else {
            outOptions &= ~2;
        }
    }

    /**
     * Replies 0xC1 with a fresh challenge instead of a normal response, then expects the client to
     * resend the same opcode, final bit included, carrying an authentication response. If it
     * verifies, the caller may go on to sendResponse.
     */
    public final void authenticate() throws ObexException {
        if (closed) {
            throw new IllegalStateException("既にclose済みです。");
        }
        if (!requestReceived) {
            throw new IllegalStateException("リクエストを受信していません。");
        }
        if (!hasAuthentication()) {
            throw new IllegalStateException("認証用の設定がなされていません。");
        }
        // 受信したオペレーションの退避
        int srcop = operation;
        // 認証要求レスポンスの構築・送信
        byte[] pkt;
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        bo.write(0xc1);   // resp code
        bo.write(0x00); bo.write(0x00);

        try {
            challengeNonce = createNonce();
            challengeSent = true;
            bo.write(this.buildHeaderBytes());
            bo.close();
        } catch (IOException e) {
            // do nothing.
        }
        pkt = bo.toByteArray();
        pkt[1] = (byte) (pkt.length >>> 8);
        pkt[2] = (byte) pkt.length;
        sendPacket(pkt);
        // 認証情報付きリクエストの受信
        resetReceived();
        pkt = receivePacket();
        try {
            parseHeaders(pkt, 3, null);
        } catch (IOException e) {
            // do nothing.
        }
        // operation now holds the resent packet's opcode, and parseHeaders has refreshed the
        // headers from it.
        operation = pkt[0] & 0xff;
        if (operation == ABORT) {
            throw new ObexException(ObexException.ABORT, "中止要求が出されました。");
        }
        if (operation != srcop) {
            throw new ObexException(ObexException.AUTHENTICATION_FAILURE, "認証に対応していないクライアントです。");
        }
        if (authResponse == null) {
            throw new ObexException(ObexException.AUTHENTICATION_FAILURE, "認証情報が得られませんでした(1)。");
        }
        parseAuthResponse(authResponse);
        // ダイジェスト一致時、uid要求指定ならユーザidも検証
        if (!(verifyDigest(digest, username)
                && ((outOptions & 1) == 0
                    || userId == null
                    || username != null && username.equals(userId)))) {
            throw new ObexException(ObexException.AUTHENTICATION_FAILURE, "認証情報が得られませんでした(2)。");
        }
        resetOutgoing();
    }

    /**
     * Bit 0 of the SETPATH flags asks to move up one level. The flags are valid only between
     * receiveRequest and sendResponse, because sendResponse resets them to -1.
     */
    public final boolean isSetPath_BackupLevel() {
        if (setPathFlags == -1) {
            throw new IllegalStateException();
        }
        if ((setPathFlags & 0x01) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Bit 1 of the SETPATH flags asks that no folder be created.
     */
    public final boolean isSetPath_NoFolderCreate() {
        if (setPathFlags == -1) {
            throw new IllegalStateException();
        }
        if ((setPathFlags & 0x02) != 0) {
            return true;
        }
        return false;
    }

}
