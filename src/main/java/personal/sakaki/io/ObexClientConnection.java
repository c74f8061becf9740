/*
 * Drives the client side of an OBEX session over an ObexClientSocket. connect opens the socket and
 * exchanges CONNECT packets until the server answers success, then records the negotiated packet
 * sizes. A request is made by calling setOperation (and, for SETPATH, the flag setters) and then
 * sendRequest. sendRequest sends the operation packet, streams PUT body data in MTU-sized BODY
 * packets, and keeps answering until a final response arrives. A completed request ends with
 * resetOutgoing and resetState, so the operation and the SETPATH flags must be set again for each
 * request. The flags challengeReceived and authSent decide which authentication headers
 * getExtraHeaders returns, and an UNAUTHORIZED reply triggers a retry that carries a digest
 * computed from the server's nonce.
 */
package personal.sakaki.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * OBEXクライアントの接続を表します。
 */
public final class ObexClientConnection extends ObexConnection {
	
	//--- 処理中の状態 ------------------------------------
	
	/** サーバ側処理応答コード */
	private int responseCode = -1;
	/** 送信しているオペレーションのコード */
	private int operation = -1;
	/** SETPATHコマンドで使用するフラグ */
	private int setPathFlags = 0;
	
	//--- Internal Variables ----------------------------------

	/** OBEX接続確立状態 */
	private boolean connected;

	/** Auth Challengeヘッダを付加するか否か */
	private boolean challengeReceived;
	
	/** Auth Responseヘッダを付加するか否か */
	private boolean authSent;

	//--- Constructor ----------------------------------------
	
	/**
	 * 指定したソケットを使用するOBEXクライアント接続を生成します。
	 */
	ObexClientConnection(ObexClientSocket socket) {
		this.socket = socket;
		// Both resets set responseCode and operation to -1, which getResponseCode and sendRequest
		// treat as nothing received and no operation set.
		resetReceived();
		resetOutgoing();
	}
	
	/* ************************************************ */
	final void resetReceived() {
		super.resetReceived();
		// -1 means no response yet; connect uses it to tell the first CONNECT from a retry.
		responseCode = -1;
	}
	
	/* ************************************************ */
	final void resetOutgoing() {
		super.resetOutgoing();
		// Clearing these after each request forces a setOperation call before every sendRequest,
		// and the SETPATH flags start again from 0.
		operation = -1;
		setPathFlags = 0;
	}
	
	//--- Control Methods --------------------------------------
	
	/**
	 * サーバに対して接続を試みます。
	 * <p>
	 * 既にconnect済みだったり、closeされていたりした場合は、{@link java.lang.IllegalStateException IllegalStateException}
	 * がthrowされます。<br>
	 * 接続に失敗するとObexExceptionがスローされます。
	 * </p>
	 * 
	 * @throws ObexException 外部リソースとの通信に問題があった場合
	 */
	public final void connect() throws ObexException {
		if (closed) {
			throw new IllegalStateException("既にclose済みです。");
		}
		if (connected) {
			throw new IllegalStateException("既にconnect済みです。");
		}
		//ポートのオープン
		socket.open();

		{
			//実装クラスに接続を行わせる
			((ObexClientSocket) socket).connect();
		}
		// 初期化
		resetReceived();
		resetOutgoing();
		// Each pass sends one CONNECT and reads one response. The branch at the top uses the
		// previous response to choose between a first send, a retry with an authentication
		// response, finishing, or failing.
		while (true) {
			//
			// 前回の応答により処理を分岐
			//
			if (responseCode == -1) {
			// *** 初回のCONNECT ***
				if (hasAuthentication()) {
					// When hasAuthentication is true, the first CONNECT also carries our own
					// challenge with a fresh nonce, so the server is asked to authenticate as
					// well.
					challengeReceived = true;
					challengeNonce = createNonce();
				}
			} else if (responseCode == 0xC1 && hasAuthentication()) {
			// *** UNAUTHORIZED応答に対する再CONNECT ***
				// 認証応答を送った後のUNAUTHORIZEDは認証失敗
				if (authSent) {
					// A second UNAUTHORIZED after a digest has been sent means the credentials
					// were rejected, which keeps the loop from retrying forever.
					throw new ObexException(
						ObexException.AUTHENTICATION_FAILURE,
						"認証に失敗しました。");
				}
				// Auth Challengeに対する応答を含めて送り直す
				if (authChallenge == null) {
					throw new ObexException(
						ObexException.INIQUITY_HEADER,
						"Authenticate Challengeが送られてきませんでした。");
				}
				parseAuthChallenge(authChallenge);
				// nonce is read after parseAuthChallenge has handled the stored challenge; without
				// it no digest can be computed.
				if (nonce == null) {
					throw new ObexException(
						ObexException.INIQUITY_HEADER,
						"あるべきNonce情報が存在しませんでした。");
				}
				// The retry carries a new client challenge as well as the response, and authSent
				// marks that a digest is now being sent.
				challengeReceived = true;
				challengeNonce = createNonce();
				authSent = true;
				//realmに対するユーザIDが必要である
				if ((options & 0x01) != 0) {
					//ユーザー認証インタフェースで示されたコールバックオブジェクトがあれば、そのオブジェクト経由
					//なければ、明示的なユーザー名設定インタフェース経由で受領
					if (authenticator != null) {
						// Bit 0x01 of options asks for a user ID. The authenticator callback takes
						// precedence over a directly set userId, and if neither exists an
						// IllegalStateException is thrown.
						outUserName = authenticator.getUserId();
					} else if (userId != null) {
						outUserName = userId;
					} else {
						throw new IllegalStateException("ユーザーIDが要求されましたが、ユーザーIDが設定されていません。");
					}
				} else {
					outUserName = null;
				}
				responseDigest = computeDigest(nonce, outUserName);
			} else if (responseCode == 0xA0) {
			// *** 接続成功 ***
				resetState();
				// 0xA0 is OK with the final bit; the authentication state is cleared before
				// leaving the loop.
				break;
			} else {
			// *** それ以外の応答 ***
				throw new ObexException(ObexException.SERVER_ERROR, "接続要求に失敗しました。");
			}
			//
			// CONNECTパケットの送信
			//
			{
				//connectコマンドを送信する。
				//connectコマンドの形式は以下の通り。
				//1byte：リクエストコード（CONNECTなので 0x80）
				//2-3byte：パケット長
				//4byte：OBEXプロトコルバージョンナンバ
				//5byte：コネクションにかかわるフラグ
				//6-7byte：OBEXクライアントがサポートする最大パケットサイズ
				//8-...：ヘッダ情報
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				baos.write(CONNECT);
				baos.write(0);	//パケット長（仮）
				baos.write(0);
				baos.write(0x10);	//プロトコルバージョン
				baos.write(0);	//フラグ
				// write(int) keeps only the low 8 bits, so an MTU of 0x0400 is written as 0x04 and
				// then 0x00.
				baos.write((socket.getMTU() >>> 8));	//受信できる最大パケットサイズ
				baos.write(socket.getMTU()); 
				try {
					baos.write(buildHeaderBytes());
					baos.close();
				} catch (IOException ioe) {}
				byte[] packet = baos.toByteArray();
				//パケット長
				packet[1] = (byte) (packet.length >>> 8);
				// The length is known only after the headers are appended; the placeholders become
				// a big-endian length, so a 300-byte packet gets 0x01, 0x2C.
				packet[2] = (byte) (packet.length);
				//送信パケット長のチェック
				if (packet.length > this.getSendMTU()) {
					// The CONNECT goes out as one packet, so headers larger than getSendMTU() are
					// refused instead of sent.
					throw new ObexException(
						ObexException.HEADER_TOO_LARGE,
						"CONNECTオペレーションに対するヘッダが大きすぎます。");
				}
				sendPacket(packet); //送信
			}
			//応答受信
			{
				byte[] header = receivePacket();
				// The code keeps its final bit, for example 0xA0 or 0xC1, because the top of the
				// loop compares against those values.
				this.responseCode = header[0] & 0x000000FF;
				if (header.length < 7) {
					throw new ObexException(
						ObexException.ILLEGAL_PACKET,
						"受信したパケットが小さすぎます。");
				}
				//MTUの認識
				int mtu = ((header[5] & 0x000000FF) << 8)
					+ (header[6] & 0x000000FF);
				// Bytes 5 and 6 hold the server's maximum packet size in big-endian order; values
				// below 16 are rejected.
				if (mtu < 0x10) {
					throw new ObexException(
						ObexException.ILLEGAL_PACKET,
						"受信した最大パケットサイズが小さすぎます。");
				}

	            //サーバー側から返送されたヘッダの処理
	            try {
	            	// Headers start after the 7-byte CONNECT response prefix. No body stream is
	            	// passed, and a parsing IOException is ignored.
	            	parseHeaders(header, 7, null);
	            } catch (IOException ioe) {
	            }
	            
				//パケットサイズの取得
				//送信は当方が送信できる最大値とサーバが受信できる最大値の最小値
				//受信は当方が受信できる最大値
				sendMtu = Math.min(mtu, this.socket.getMTU());
				// Sending uses the smaller size; for example, server 512 and socket 1024 give a
				// sendMtu of 512.
				receiveMtu = this.socket.getMTU();
			}
			
			resetOutgoing();
		}
		
		resetOutgoing();
		resetState();
		
		//接続が出来たので、状態を表すフラグをONにする
		this.connected = true;
	}
	
	/**
	 * 要求するオペレーションを定義します。
	 * <p>
	 * closeされているか、接続されていなければ {@link java.lang.IllegalStateException IllegalStateException}
	 * がthrowされます。
	 * </p>
	 * 
	 * @param	operation	オペレーションを表すオペコード
	 */
	public final void setOperation(int operation) {
		if (closed) {
			throw new IllegalStateException("既にclose済みです。");
		}
		if (!connected) {
			throw new IllegalStateException("CONNECTしていません。");
		}
		//設定オブジェクトセット
		this.operation = operation;
	}
	
	/**
	 * OBEX要求オペレーションを送信します。
	 * <p>
	 * {@link #setOperation(int) setOperation}で操作が定義されている必要があります。
	 * BODYの送信はPUTオペレーションでのみ可能です。
	 * </p>
	 * <p>
	 * closeされているか、接続されていないか、オペレーションが未定義の場合は
	 * {@link java.lang.IllegalStateException IllegalStateException}がthrowされます。<br>
	 * 接続先とやり取りする中で失敗があれば、ObexExceptionをスローします。
	 * </p>
	 * 
	 * @param bIn	送信するBODYデータ nullならBODYを送信しない
	 * @param bOut	受信したBODYデータの出力先
	 * @throws ObexException	OBEX固有エラーが発生した場合
	 * @throws IOException		I/Oエラーが発生した場合
	 * @see #setOperation(int)
	 */
	public final void sendRequest(InputStream bIn, OutputStream bOut)
		throws IOException {
		if (closed) {
			throw new IllegalStateException("既にclose済みです。");
		}
		if (!connected) {
			throw new IllegalStateException("CONNECTしていません。");
		}
		if (operation == -1) {
			throw new IllegalStateException("オペレーションが設定されていません。");
		}
		// Only PUT may carry a body stream. Any other operation with bIn set is rejected before
		// anything is sent.
		if (operation != PUT
			&& bIn != null) {
			throw new IllegalArgumentException(
				"リクエスト時にBODYおよびEND-OF-BODYヘッダでデータを送信できるのはPUTオペレーションのみです。");
		}
		
		//Headerの構築
		byte[] header = buildHeaderBytes();
		
		//送信バッファ
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		//リクエストコード（BODYを送信しないならFinal bitを立てる）
		if (bIn == null) {
			// With no body this single packet is final, so bit 0x80 is set. With a body the bit
			// stays clear because BODY packets follow.
			baos.write(operation | 0x80);
		} else {
			baos.write(operation & 0x7F);
		}
		//パケット長（仮）
		baos.write(0);
		baos.write(0);
		//SETPATHデータ
		switch (operation) {
			// SETPATH places a flags byte (0x01 back up, 0x02 no create) and a zero byte between
			// the length and the headers.
			case SETPATH :
				baos.write(this.setPathFlags);
				baos.write(0);
				break;
			default :
				break;
		}
		try {
			baos.write(header);
		} catch (IOException ioe) {}
		
		//パケット長
		byte[] packet = baos.toByteArray();
		packet[1] = (byte) (packet.length >>> 8);
		packet[2] = (byte) (packet.length);
					
		sendPacket(packet); //送信
		
		//状態のリセット
		resetReceived();
		if (bIn != null) {
			//
			// BODYデータを分割して送信する。
			//
			int length = 0;
			// Each chunk needs 6 bytes of framing: the 3-byte opcode and length, plus the 3-byte
			// BODY id and length. With a sendMtu of 255 the buffer holds 249 bytes.
			byte baBuff[] = new byte[getSendMTU() - 6];
			// The loop ends after END-OF-BODY is sent (length -1) or on a response that is neither
			// success, CONTINUE, nor an UNAUTHORIZED that is handled.
			while (length != -1) {
				//応答の受信
				packet = receivePacket();
				this.responseCode = packet[0] & 0x000000FF;
				parseHeaders(packet, 3, bOut);
				//CONTINUEまたは成功応答なら次のBODYを送信
				if (this.responseCode == 0x90
					|| (this.responseCode & 0x70) == 0x20) {
					baos = new ByteArrayOutputStream();
					length = bIn.read(baBuff);
					// An exhausted stream produces a final packet with an empty END-OF-BODY header
					// of length 3, so an empty bIn still sends one such packet.
					if (length == -1) {
						baos.write(operation | 0x80);
						baos.write(0);
						baos.write(0);
						baos.write(0x49);	//END-OF-BODY
						baos.write(0);
						baos.write(3);
					} else {
						baos.write(operation & 0x7F);
						baos.write(0);
						baos.write(0);
						baos.write(0x48);	//BODY
						// The BODY length counts its own 3 bytes, so a 249-byte chunk is written
						// as 252 (0x00, 0xFC).
						baos.write((length + 3) >>> 8);
						baos.write(length + 3);
						baos.write(baBuff, 0, length);
					}
					baos.close();
					packet = baos.toByteArray();
					packet[1] = (byte) (packet.length >>> 8);
					packet[2] = (byte) (packet.length);
					sendPacket(packet); //送信
				} else if (
					(this.responseCode == 0xC1)
					&& (hasAuthentication())) {
					//チャレンジへの応答
					answerChallenge(bIn);
				} else {
					break;
				}
			}
			//最後の応答
			if (length == -1) {
				// After END-OF-BODY one response is still outstanding. After an early break,
				// packet already holds the last response.
				packet = receivePacket();
				parseHeaders(packet, 3, bOut);
			}
			this.responseCode = packet[0] & 0x000000FF;
			//最終パケットを送信したのにFinal bitの無い応答が来たらプロトコルエラーとみなす。
			if ((this.responseCode & 0x80) == 0) {
				// A reply to the final packet must carry the final bit. After an early break, the
				// success check below decides the outcome instead.
				if (length == -1) {
					throw new ObexException(
						ObexException.ILLEGAL_PACKET,
						"予期しないレスポンスを受け取りました。");
				}
			}
		} else {
			while (true) {
				//応答の受信
				packet = receivePacket();
				parseHeaders(packet, 3, bOut);
				this.responseCode = packet[0] & 0x000000FF;
				//完了
				if (this.responseCode == 0xA0
					&& (this.endOfBody || operation != GET)) {
					// For GET, 0xA0 ends the loop only once endOfBody is set. Otherwise 0xA0 falls
					// into the success branch, and another final request packet asks for more
					// data.
					break;
				}//Continue
				else if (
					this.responseCode == 0x90
					|| (this.responseCode & 0x70) == 0x20) {
					// A bare 3-byte packet holds only the final-bit opcode and the length 3.
					packet = new byte[3];
					packet[0] = (byte) (operation | 0x80);
					packet[1] = 0;
					packet[2] = 3;
					sendPacket(packet); //送信
				}//Error
				else {
					throw new ObexException(
						ObexException.SERVER_ERROR,
						"転送中にエラーが発生しました。");
				}
			}
		}
		
		//リソース解放
		resetOutgoing();
		// The state is reset before the result check, so a failed request still clears the
		// operation and authentication state.
		resetState();

		// The test ignores the final bit, so 0xA0 and 0x20 pass while 0xC3 fails.
		if ((this.responseCode & 0x70) != 0x20) {
			throw new ObexException(
				ObexException.SERVER_ERROR,
				"リクエストに失敗しました。");
		}
	}
	
	/**
	 * OBEX要求オペレーションを送信します。
	 * <p>
	 * 保持しているBODYデータがあればそれを送信し、受信したBODYデータがあればそれを保持します。
	 * 結果は {@link  #getResponseCode() getResponseCode()}で取り出すことができます。
	 * </p>
	 * 
	 * @throws ObexException	OBEX固有エラーが発生した場合
	 * @see #setOperation(int)
	 * @see #getResponseCode()
	 */
	public final void sendRequest() throws ObexException {
		// outBody, if set, becomes the body stream, which is accepted only for PUT. Received body
		// data is kept only when endOfBody was seen.
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		InputStream bIn = null;
		if (this.outBody != null) {
			bIn = new ByteArrayInputStream(this.outBody);
		}

		try {
			//要求オペレーションの実行
			sendRequest(bIn, bOut);
			
			//受領したBodyデータをセット
			bOut.close();
			if (this.endOfBody) {
				this.body = bOut.toByteArray();
			}
		} catch (ObexException oe) {
			// ObexException is an IOException, so it must be caught first to be rethrown
			// unchanged; other I/O errors are wrapped with UNKNWON_ERROR.
			throw oe;
		} catch (IOException ioe) {
			throw new ObexException(ObexException.UNKNWON_ERROR, ioe.getMessage());
		}
	}

	/**
	 * サービス要求応答を取得します。
	 * <p>
	 * 応答が受信されていない場合は {@link java.lang.IllegalStateException IllegalStateException}
	 * がthrowされます。<br>
	 * 返す値にFinal bitは含みません。
	 * </p>
	 */
	public final int getResponseCode() {
		if (responseCode == -1) {
			throw new IllegalStateException("レスポンスは未受信です。");
		}
		// The final bit is removed, so 0xA0 is returned as 0x20.
		return (responseCode & 0x7F);
	}
	
	/**
	 * サーバーからの認証Challengeに対する応答を送信します。
	 * 
	 * @param bIn             送信用（BODYを送信しない場合はnull）
	 * @return 常にtrue
	 * @throws ObexException	OBEX固有エラーが発生した場合
	 */
	private boolean answerChallenge(InputStream bIn)
		throws ObexException {

		//Authenticate Challengeを受け取り応答を設定できたか
		boolean responseSeted = false;

		//チャレンジ認証情報の構築
		if (authChallenge != null) {
			// The digest is built the same way connect builds it. Only headers are resent; bIn
			// only decides the final bit.
			parseAuthChallenge(authChallenge);
			if (nonce == null) {
				throw new ObexException(
					ObexException.INIQUITY_HEADER,
					"あるべきRequestDigest情報が存在しませんでした。");
			}
			//realmに対するユーザIDが必要である
			if ((options & 0x01) != 0) {
				//ユーザー認証インタフェースで示されたコールバックオブジェクトがあれば、そのオブジェクト経由
				//なければ、明示的なユーザー名設定インタフェース経由で受領
				if (authenticator != null) {
					outUserName = authenticator.getUserId();
				} else if (userId != null) {
					outUserName = userId;
				} else {
					throw new IllegalStateException("ユーザーIDが要求されましたが、ユーザーIDが設定されていません。");
				}
			} else {
				outUserName = null;
			}
			responseDigest = computeDigest(nonce, outUserName);

			// authSent makes getExtraHeaders include the response header, and clearing
			// challengeReceived leaves our own challenge out.
			authSent = true;
			challengeReceived = false; //clear
			responseSeted = true;
		}

		//Authenticate Challengeが含まれていなければエラー
		if (!responseSeted) {
			throw new ObexException(
				ObexException.INIQUITY_HEADER,
				"UNAUTHORIZEDでありながらAuthenticate Challengeが含まれていません。");
		}

		//応答の送信
		//Headerの構築
		byte[] header = buildHeaderBytes();

		//送信バッファ
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		//リクエストコード
		if (bIn == null) {
			baos.write(operation | 0x80);
		} else {
			baos.write(operation & 0x7F);
		}
		//パケット長（仮）
		baos.write(0);
		baos.write(0);
		try {
			baos.write(header);
		} catch (IOException ioe) {
		}

		//パケット長
		byte[] packet = baos.toByteArray();
		packet[1] = (byte) (packet.length >>> 8);
		packet[2] = (byte) (packet.length);

		sendPacket(packet); //送信

		return true;
	}

	/**
	 * 認証ヘッダを構築します
	 * 
	 * @return 認証ヘッダの配列 無ければnull
	 */
	final byte[][] getExtraHeaders() throws ObexException {
		// Any challenge header comes before the response header. With neither flag set, the result
		// is null rather than an empty array.
		Vector headerList = new Vector();
		byte[][] authHeaderBuff = null;
		//AuthChallenge
		if (challengeReceived) {
			headerList.addElement(buildChallengeBytes());
		}
		//AuthResponse
		if (authSent) {
			headerList.addElement(buildResponseBytes());
		}
		//Header配列
		if (headerList.size() != 0) {
			authHeaderBuff = new byte[headerList.size()][];
			for (int i = 0; i < headerList.size(); i++) {
				authHeaderBuff[i] = (byte[]) headerList.elementAt(i);
			}
		}
		return authHeaderBuff;
	}
	
	//--- Getter Methods ----------------------------------------
	
	/**
	 * レルム 文字列を取得します
	 * <p>
	 * データを受信していなければ
	 * IllegalStateExceptionがthrowされます。
	 * </p>
	 * 
	 * @return レルム
	 */
	public final String getRealm() {
		// These getters refuse to answer until received is set.
		if (!received) {
			throw new IllegalStateException("まだデータを受信していません。");
		}
		return this.realm;
	}
	
	/**
	 * レルムの文字コードセットを取得します
	 * <p>
	 * データを受信していなければ
	 * IllegalStateExceptionがthrowされます。
	 * </p>
	 * 
	 * @return 文字コードセット
	 */
	public final int getRealmCodeset() {
		if (!received) {
			throw new IllegalStateException("まだデータを受信していません。");
		}
		return this.realmCharset;
	}
	
	/**
	 * ReadOnly設定を取得します。
	 * <p>
	 * データを受信していなければ
	 * IllegalStateExceptionがthrowされます。
	 * </p>
	 * 
	 * @return	true if ReadOnly
	 */
	public final boolean isReadOnly() {
		if (!received) {
			throw new IllegalStateException("まだデータを受信していません。");
		}
		// Bit 0x02 of options marks read-only access.
		if ( (this.options & 0x0002) != 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * ユーザーIDの要求有無状態を取得します
	 * <p>
	 * データを受信していなければ
	 * IllegalStateExceptionがthrowされます。
	 * </p>
	 * 
	 * @return true if UserID Request Found.
	 */
	public final boolean isRequestUserId() {
		if (!received) {
			throw new IllegalStateException("まだデータを受信していません。");
		}
		// This is the same bit 0x01 that connect and answerChallenge test before choosing a user
		// name.
		if ( (this.options & 0x0001) != 0) {
			return true;
		}
		return false;
	}
	
	//--- Helper Methods -------------------------------------
	
	/**
	 * 認証関連の状態をリセットします
	 */
	private void resetState() {
		// Clearing both flags means getExtraHeaders returns null until one of them is set again.
		this.challengeReceived = false;
		this.authSent = false;
		this.authDigest = null;
		this.challengeNonce = null;
		this.responseDigest = null;
		this.outRealm = null;
		this.outUserName = null;
		this.outRealmCharset = 0;
	}
	
	
	//--- Setter Methods -------------------------------------------
	
	/**
	 * SETPATHコマンドの親ディレクトリへ移動するフラグを設定します。
	 * <p>
	 * closeされているか、接続されていなければ {@link java.lang.IllegalStateException IllegalStateException}
	 * がthrowされます。
	 * </p>
	 * 
	 * @param backupLevel 親ディレクトリへ移動するならtrue
	 */
	public final void setSetPath_BackupLevel(boolean backupLevel) {
		if (closed) {
			throw new IllegalStateException("既にclose済みです。");
		}
		if (!connected) {
			throw new IllegalStateException("CONNECTしていません。");
		}
		// Only bit 0x01 changes. The flags go into the next SETPATH packet and return to 0 after
		// each request.
		if (backupLevel) {
			setPathFlags |= 0x01;
		} else {
			setPathFlags &= ~0x01;
		}
	}
	
	/**
	 * SETPATHコマンドのディレクトリ作成抑止のフラグを設定します。
	 * <p>
	 * closeされているか、接続されていなければ {@link java.lang.IllegalStateException IllegalStateException}
	 * がthrowされます。
	 * </p>
	 * 
	 * @param noFolderCreate ディレクトリを作成しないならtrue
	 */
	public final void setSetPath_NoFolderCreate(boolean noFolderCreate) {
		if (closed) {
			throw new IllegalStateException("既にclose済みです。");
		}
		if (!connected) {
			throw new IllegalStateException("CONNECTしていません。");
		}
		// Bit 0x02 changes independently of bit 0x01.
		if (noFolderCreate) {
			setPathFlags |= 0x02;
		} else {
			setPathFlags &= ~0x02;
		}
	}
}
