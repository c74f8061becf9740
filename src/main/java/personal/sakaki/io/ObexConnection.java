/*
 * Holds the per-message state of an OBEX connection and converts it to and from the wire format.
 * Outgoing values are stored by the setters, serialized by buildHeaderBytes and framed by
 * sendPacket. Incoming packets come from receivePacket and are decoded by parseHeaders into the
 * received fields. Those fields can only be read once parseHeaders has set the received flag. The
 * authentication helpers parse challenge and response headers stored during header parsing, build
 * their own such headers, and compute MD5 digests of a nonce joined to a password. resetReceived
 * and resetOutgoing restore the sentinel values that mark each header as absent.
 */
package personal.sakaki.io;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;

import unnamed.ObexOutputStream;

/**
 * OBEXコネクションでの通信を行う抽象クラス。
 */
public abstract class ObexConnection
{
	// レスポンスコード
	public static final int CONTINUE = 0x10;
	public static final int SUCCESS = 0x20;
	public static final int CREATED = 0x21;
	public static final int ACCEPTED = 0x22;
	public static final int NON_AUTHORITATIVE_INFO = 0x23;
	public static final int NO_CONTENT = 0x24;
	public static final int RESET_CONTENT = 0x25;
	public static final int PARTICAL_CONTENT = 0x26;
	public static final int MULTIPLE_CHOICES = 0x30;
	public static final int MOVED_PERMANENTLY = 0x31;
	public static final int MOVED_TEMPORARY = 0x32;
	public static final int SEE_OTHER = 0x33;
	public static final int NOT_MODIFIED = 0x34;
	public static final int USE_PROXY = 0x35;
	public static final int BAD_REQUEST = 0x40;
	public static final int UNAUTHORIZED = 0x41;
	public static final int PAYMENT_REQUIRED = 0x42;
	public static final int FORBIDDEN = 0x43;
	public static final int NOT_FOUND = 0x44;
	public static final int METHOD_NOT_ALLOWED = 0x45;
	public static final int NOT_ACCEPTABLE = 0x46;
	public static final int PROXY_AUTHENTICATION_REQUIRED = 0x47;
	public static final int REQUEST_TIME_OUT = 0x48;
	public static final int CONFLICT = 0x49;
	public static final int GONE = 0x4A;
	public static final int LENGTH_REQUIRED = 0x4B;
	public static final int PRECONDITION_FAILED = 0x4C;
	public static final int REQUESTED_ENTITY_TOO_LARGE = 0x4D;
	public static final int REQUEST_URL_TOO_LARGE = 0x4E;
	public static final int UNSUPPORTED_MEDIA_TYPE = 0x4F;
	public static final int INTERNAL_SERVER_ERROR = 0x50;
	public static final int NOT_IMPLEMENTED = 0x51;
	public static final int BAD_GATEWAY = 0x52;
	public static final int SERVICE_UNAVAILABLE = 0x53;
	public static final int GATEWAY_TIMEOUT = 0x54;
	public static final int HTTP_VERSION_NOT_SUPPORTED = 0x55;
	public static final int DATABASE_FULL = 0x60;
	public static final int DATABASE_LOCKED = 0x61;

	// リクエストコード
	public static final int CONNECT = 0x80;
	public static final int DISCONNECT = 0x81;
	public static final int PUT = 0x82;
	public static final int GET = 0x83;
	public static final int SETPATH = 0x85;
	public static final int ABORT = 0xff;

	/**
	 * Set by parseHeaders and cleared by resetReceived; every getter for received data throws
	 * IllegalStateException while it is false.
	 */
	boolean received;
	/**
	 * Makes close idempotent: once set, later close calls, including the one from finalize, return
	 * without touching the socket.
	 */
	boolean closed;

	/**
	 * Sum of the payload lengths of every body and end-of-body header parsed since the last
	 * resetReceived, so it grows across several parseHeaders calls.
	 */
	int contentLength;
	/**
	 * The out-prefixed fields are written by the setters and read only by buildHeaderBytes; -1,
	 * Long.MIN_VALUE or null means that header is left out.
	 */
	private long outCount;
	/**
	 * -1 means no count header was received, matching the initial value set by resetReceived.
	 */
	private long count;
	private long outTime;
	/**
	 * Milliseconds since the epoch in UTC; Long.MIN_VALUE means no time header was received.
	 */
	private long time;
	/**
	 * -1 keeps buildHeaderBytes from emitting the 0xc3 length header.
	 */
	private long outLength;
	private String outName;
	private String name;
	private String outType;
	private String type;
	private String outDescription;
	private String description;
	/**
	 * setBody stores a clone here, so later changes to the caller's array do not reach it.
	 */
	public byte[] outBody;
	/**
	 * Stays null until assigned; getBody then returns null and openInputStream throws IOException.
	 */
	byte[] body;

	/**
	 * Filled by parseHttpHeaders with trimmed names and values; replaced by a new table on each
	 * resetReceived.
	 */
	private Hashtable receivedHttpHeaders;
	/**
	 * Serialized into a single 0x47 header by buildHeaderBytes when non-empty.
	 */
	private Hashtable outHttpHeaders;

	/**
	 * Chooses between the 4-byte seconds form (0xc4) and the ISO text form (0x44) for the outgoing
	 * time.
	 */
	private boolean useDwordTime;

	/**
	 * Set when a 0x49 end-of-body header is parsed and cleared by resetReceived.
	 */
	boolean endOfBody;

	/**
	 * Every byte read or written by receivePacket and sendPacket passes through this socket, and
	 * close shuts it.
	 */
	ObexSocket socket;

	/**
	 * sendPacket rejects any packet longer than this, read through getSendMTU; receiveMtu bounds
	 * receivePacket in the same way.
	 */
	int sendMtu = 255;
	int receiveMtu = 255;

	/**
	 * ASCIIに変換します。
	 */
	public static final int ASCII = 0x00;
	/**
	 * ISO 8859-1に変換します。
	 */
	public static final int ISO_8859_1 = 0x01;
	/**
	 * ISO 8859-2に変換します。
	 */
	public static final int ISO_8859_2 = 0x02;
	/**
	 * ISO 8859-3に変換します。
	 */
	public static final int ISO_8859_3 = 0x03;
	/**
	 * ISO 8859-4に変換します。
	 */
	public static final int ISO_8859_4 = 0x04;
	/**
	 * ISO 8859-5に変換します。
	 */
	public static final int ISO_8859_5 = 0x05;
	/**
	 * ISO 8859-6に変換します。
	 */
	public static final int ISO_8859_6 = 0x06;
	/**
	 * ISO 8859-7に変換します。
	 */
	public static final int ISO_8859_7 = 0x07;
	/**
	 * ISO 8859-8に変換します。
	 */
	public static final int ISO_8859_8 = 0x08;
	/**
	 * ISO 8859-9に変換します。
	 */
	public static final int ISO_8859_9 = 0x09;
	/**
	 * Big EndianのUnicodeに変換します。
	 */
	public static final int UNICODE = 0xff;

	/**
	 * When set, getPassword asks it for the password and the password field is ignored.
	 */
	ObexAuthenticator authenticator;
	private SecureRandom random;
	/**
	 * Mixed into every nonce made by createNonce; setPrivateKey refuses null because createNonce
	 * calls getBytes on it.
	 */
	private String privateKey;

	/**
	 * Shared by both parsers: parseAuthChallenge fills it from tag 0x00 and parseAuthResponse from
	 * tag 0x02, so each call overwrites the other's value.
	 */
	byte[] nonce;
	int options;
	int realmCharset;
	/**
	 * The whole realm value, charset byte included, as last parsed.
	 */
	private byte[] realmBytes;
	String realm;
	/**
	 * Must be set before verifyDigest or buildChallengeBytes run, because both read its contents
	 * and would throw NullPointerException on null.
	 */
	byte[] challengeNonce;
	byte[] authDigest;
	private String password;
	byte[] authChallenge;
	byte[] authResponse;
	String username;
	String outUserName;
	byte[] digest;
	/**
	 * Must be non-null before buildResponseBytes, which writes its length and bytes.
	 */
	byte[] responseDigest;
	/**
	 * outRealm, outRealmCharset and outOptions are read only by buildChallengeBytes.
	 */
	String outRealm;
	int outRealmCharset;
	int outOptions;

	String userId;

	/**
	 * The two reset calls must run here: they create both Hashtables, and without them
	 * addHttpHeader and parseHttpHeaders would throw NullPointerException. They also set the
	 * sentinels that buildHeaderBytes reads as absent.
	 */
	ObexConnection()
	{
		random = new SecureRandom();
		privateKey = "KS-J-OBEX";

		resetReceived();
		resetOutgoing();
	}

	/**
	 * 受信したボディデータの長さを返します。
	 * <p>
	 * このメソッドはデータを受信したメッセージにのみ適用可能です。データを受信していない場合は{@link IllegalStateException}が投げられます。 </p>
	 *
	 * @return 受信したボディデータの長さ
	 */
	public int getContentLength()
	{
		if (! received) {
			throw new IllegalStateException("データを受信していません。");
		}

		return contentLength;
	}

	/**
	 * カウントヘッダの値を取得します。
	 * <p>
	 * カウントヘッダが無い場合は-1を返します。
	 * </p>
	 * <p>
	 * このメソッドはデータを受信したメッセージにのみ適用可能です。データを受信していない場合は{@link IllegalStateException}が投げられます。 </p>
	 *
	 * @return カウントヘッダの値
	 */
	public long getCount()
	{
		if (! received) {
			throw new IllegalStateException("データを受信していません。");
		}

		return count;
	}

	/**
	 * カウントヘッダの値をセットします。
	 *
	 * @param count カウントヘッダの値として指定する値
	 */
	public void setCount(long count)
	{
		// Not checked; -1 makes buildHeaderBytes omit the header, and putDwordHeader keeps only
		// the low 32 bits of any other value.
		outCount = count;
	}

	/**
	 * ネームヘッダの値をセットします。
	 *
	 * @param name ネームヘッダの値として指定する値
	 */
	public void setName(String name)
	{
		// Passing null removes the name header from the next buildHeaderBytes output.
		outName = name;
	}

	/**
	 * ネームヘッダの値を取得します。
	 * <p>
	 * このメソッドはデータを受信したメッセージにのみ適用可能です。データを受信していない場合は{@link IllegalStateException}が投げられます。 </p>
	 *
	 * @return ネームヘッダの値
	 */
	public String getName()
	{
		if (! received) {
			throw new IllegalStateException("データを受信していません。");
		}

		return name;
	}

	/**
	 * タイプヘッダの値をセットします。
	 *
	 * @param type タイプヘッダの値として指定する値
	 */
	public void setType(String type)
	{
		outType = type;
	}

	/**
	 * タイプヘッダの値を取得します。
	 * <p>
	 * このメソッドはデータを受信したメッセージにのみ適用可能です。データを受信していない場合は{@link IllegalStateException}が投げられます。 </p>
	 *
	 * @return タイプヘッダの値
	 */
	public String getType()
	{
		if (! received) {
			throw new IllegalStateException("データを受信していません。");
		}

		return type;
	}

	/**
	 * タイムヘッダの値をセットします。
	 *
	 * @param time タイムヘッダの値
	 */
	public void setTime(long time)
	{
		// Takes milliseconds since the epoch in UTC; Long.MIN_VALUE makes buildHeaderBytes omit
		// the time header.
		outTime = time;
	}

	/**
	 * タイムヘッダの値をGMTで返します。
	 * <p>このメソッドはデータを受信したメッセージにのみ適用可能です。データを受信していない場合は{@link IllegalStateException}が投げられます。
	 * </p>
	 *
	 * @return タイムヘッダの値（GMT）
	 */
	public long getTime()
	{
		if (! received) {
			throw new IllegalStateException("データを受信していません。");
		}

		// Long.MIN_VALUE when the received headers carried no time.
		return time;
	}

	/**
	 * ディスクリプションヘッダの値をセットします。
	 *
	 * @param description ディスクリプションヘッダの値
	 */
	public void setDescription(String description)
	{
		outDescription = description;
	}

	/**
	 * ディスクリプションヘッダの値を取得します。
	 * <p>
	 * このメソッドはデータを受信したメッセージにのみ適用可能です。データを受信していない場合は{@link IllegalStateException}が投げられます。 </p>
	 *
	 * @return ディスクリプションヘッダの値
	 */
	public String getDescription()
	{
		if (! received) {
			throw new IllegalStateException("データを受信していません。");
		}

		return description;
	}

	/**
	 * タイムヘッダの格納形式を指定します。
	 * <ul>
	 * <li>{@code true} … Dword型で格納する
	 * <li>{@code false} … ISO8601形式で格納する
	 * </ul>
	 * <p>
	 * デフォルトは{@code false}です。
	 * </p>
	 *
	 * @param isDword Dword指定の場合は{@code true}、指定しない場合は{@code false}
	 */
	public void setTimeFormat(boolean isDword)
	{
		// Only changes how buildHeaderBytes encodes outTime; parsing accepts both forms whatever
		// this is set to.
		useDwordTime = isDword;
	}

	/**
	 * HTTPヘッダをセットします。
	 *
	 * @param key HTTPヘッダフィールド名
	 * @param value 値
	 */
	public void addHttpHeader(String key, String value)
	{
		// Hashtable throws NullPointerException for a null key or value; adding an existing key
		// replaces its value.
		outHttpHeaders.put(key, value);
	}

	/**
	 * セットしたHTTPヘッダを削除します。
	 *
	 * @param key HTTPヘッダフィールド名
	 */
	public void removeHttpHeader(String key)
	{
		outHttpHeaders.remove(key);
	}

	/**
	 * HTTPヘッダを取得します。
	 * <p>受信したHTTPヘッダのリストにない場合は{@code null}を返します。
	 * </p>
	 * <p>
	 * このメソッドはデータを受信したメッセージにのみ適用可能です。データを受信していない場合は{@link IllegalStateException}が投げられます。 </p>
	 *
	 * @param key HTTPヘッダフィールド名
	 * @return 値
	 */
	public String getHttpHeader(String key)
	{
		if (! received) {
			throw new IllegalStateException("データを受信していません。");
		}

		// The lookup is exact and case-sensitive against names trimmed by parseHttpHeaders.
		return (String)receivedHttpHeaders.get(key);
	}

	/**
	 * HTTPヘッダの名前をすべて返します。
	 * <p>このメソッドはデータを受信したメッセージにのみ適用可能です。データを受信していない場合は{@link IllegalStateException}が投げられます。
	 * </p>
	 *
	 * @return HTTPヘッダの名前の{@link Enumeration}
	 */
	public Enumeration getHttpHeaderNames()
	{
		if (! received) {
			throw new IllegalStateException("データを受信していません。");
		}

		return receivedHttpHeaders.keys();
	}

	/**
	 * ボディデータをセットします。引数の配列の内容は配列のコピーを変数に保持するので内容を変更しても影響はありません。
	 *
	 * @param data ボディデータ
	 */
	public void setBody(byte[] data)
	{
		// A null argument throws NullPointerException from clone.
		outBody = data.clone();
	}

	/**
	 * ボディデータを返します。
	 * <p>返される配列は内部的に持つボディデータのコピーです。
	 * 内容を変更しても内部のデータは変更されません。
	 * </p>
	 * <p>このメソッドはデータを受信したメッセージにのみ適用可能です。データを受信していない場合は{@link IllegalStateException}が投げられます。
	 * </p>
	 *
	 * @return ボディデータ（ボディを受信していない場合はnull）
	 */
	public byte[] getBody()
	{
		if (! received) {
			throw new IllegalStateException("データを受信していません。");
		}

		return (body == null) ? null : body.clone();
	}

	/**
	 * 受信したボディデータを含む入力ストリームをオープンします。
	 * <p>
	 * 受信したデータが無い場合は{@code IOException}をスローします。
	 * </p>
	 * <p>
	 * このメソッドはデータを受信している場合にのみ適用可能です。データを受信していない場合は{@link IllegalStateException}が投げられます。 </p>
	 *
	 * @return ボディデータの入力ストリーム
	 * @exception IOException 入出力エラーが発生した場合
	 */
	public InputStream openInputStream() throws IOException
	{
		if (! received) {
			throw new IllegalStateException("データを受信していません。");
		} else if (body == null) {
			throw new IOException("受信したデータがありません。");
		}

		return new ByteArrayInputStream(body);
	}

	/**
	 * 受信したボディデータを含む入力ストリームをオープンします。
	 * <p>
	 * 受信したデータが無い場合は{@code IOException}をスローします。
	 * </p>
	 * <p>
	 * このメソッドはデータを受信している場合にのみ適用可能です。データを受信していない場合は{@link IllegalStateException}が投げられます。 </p>
	 *
	 * @return ボディデータの入力ストリーム
	 * @exception IOException 入出力エラーが発生した場合
	 */
	public DataInputStream openDataInputStream() throws IOException
	{
		// Inherits both checks of openInputStream: IllegalStateException before anything is
		// received and IOException when there is no body.
		return new DataInputStream(openInputStream());
	}

	public OutputStream openOutputStream() throws IOException
	{
		// Each call makes a new stream bound to this connection.
		return new ObexOutputStream(this);
	}

	public DataOutputStream openDataOutputStream() throws IOException
	{
		return new DataOutputStream(openOutputStream());
	}

	/**
	 * Walks the header block from offset to the end of the array, decoding one header per loop
	 * pass by the two type bits of its ID. received is set before the loop, so a header that fails
	 * to parse still leaves the connection marked as received. Fields are not cleared here: values
	 * from earlier calls stay until a matching header overwrites them. Body bytes are copied to
	 * output when it is non-null and are always added to contentLength. Headers with IDs not
	 * handled below are skipped by their length.
	 */
	final void parseHeaders(byte[] headerBytes, int offset, OutputStream output)
		throws IOException
	{
		received = true;

		int ptr = offset;
		int headerId;
		int remaining;
		int rawStringLength;
		String headerString;
		long headerValue;
		// Invariant: at the top of each pass ptr points at a header ID, and each case moves it
		// exactly past that header.
		while (ptr < headerBytes.length) {
			remaining = headerBytes.length - ptr;
			headerId = headerBytes[ptr++] & 0xff;
			// 上位2ビットでヘッダの種別を判定する
			switch (headerId & 0xc0) {
			// UNICODE系
			case 0x00:
				// 最低でも3バイトはあるはず
				if (remaining < 3) {
					throw new ObexException(
						ObexException.INIQUITY_HEADER,
						"文字列ヘッダーの長さが不正です(1)。");
				}
				// 文字列のバイト長（ヘッダIDとヘッダ長の3バイトを引いておく）
				rawStringLength = ((headerBytes[ptr++] & 0xff) << 8)
						+ (headerBytes[ptr++] & 0xff);
				// The length field counts the three ID and length bytes, and ptr is already three
				// past the header start, so rawStringLength + ptr - 3 is the end index. Example:
				// the name "A" has length 7 (3 + 2 bytes for 'A' + a 2-byte terminator), and (7 -
				// 3) % 2 == 0 passes the evenness check.
				if ((rawStringLength + ptr - 3 > headerBytes.length)
					|| (rawStringLength < 3)
					|| (((rawStringLength - 3) % 2) != 0)) {
					throw new ObexException(
						ObexException.INIQUITY_HEADER,
						"文字列ヘッダーの長さが不正です(2)。");
				}
				rawStringLength -= 3;
				byte[] stringBytes = new byte[rawStringLength];
				System.arraycopy(headerBytes, ptr, stringBytes, 0, stringBytes.length);
				ptr += stringBytes.length;
				// Every two payload bytes are combined big-endian into one UTF-16 char.
				char[] charBuffer = new char[stringBytes.length / 2];
				for (int i = 0; i < charBuffer.length; i++) {
					charBuffer[i] = (char)(
						((stringBytes[i << 1] & 0xff) << 8)
							+ (stringBytes[(i << 1) + 1] & 0xff));
				}
				// 末尾がUNICODE終端であるかチェック（空のヘッダは空文字列）
				if ((charBuffer.length > 0) && (charBuffer[charBuffer.length - 1] != 0x0000)) {
					throw new ObexException(ObexException.ILLEGAL_PACKET,
							"文字列系ヘッダの終端が0x0000ではありません。");
				}
				// Drops the terminator char; a 3-byte header with no payload gives an empty string
				// because of the Math.max guard.
				headerString = new String(charBuffer, 0, Math.max(charBuffer.length - 1, 0));
				// String headers with other IDs are decoded and checked but not stored.
				switch (headerId) {
				case 0x01:
					// ネーム
					name = headerString;
					break;
				case 0x05:
					// ディスクリプション
					description = headerString;
					break;
				}
				break;

			// Byte配列系
			case 0x40:
				// 最低でも3バイトはあるはず
				if (remaining < 3) {
					throw new ObexException(
						ObexException.INIQUITY_HEADER,
						"byte配列ヘッダの長さが不正(1)です。");
				}
				// バイト配列のバイト長（ヘッダIDとヘッダ長の3バイトを引いておく）
				rawStringLength = ((headerBytes[ptr++] & 0xff) << 8)
						+ (headerBytes[ptr++] & 0xff);
				if ((rawStringLength + ptr - 3 > headerBytes.length)
						|| (rawStringLength < 3)) {
					throw new ObexException(
							ObexException.INIQUITY_HEADER,
							"byte配列ヘッダの長さが不正(2)です。");
				}
				rawStringLength -= 3;
				byte[] byteArrayField = new byte[rawStringLength];
				System.arraycopy(headerBytes, ptr, byteArrayField, 0, byteArrayField.length);
				ptr += byteArrayField.length;
				switch (headerId) {
				// new String(byte[]) decodes with the platform default charset.
				case 0x42:
					// タイプ（NUL終端を取り除く）
					if ((byteArrayField.length > 0) && (byteArrayField[byteArrayField.length - 1] == 0)) {
						type = new String(byteArrayField,
								0, byteArrayField.length - 1);
					} else {
						type = new String(byteArrayField);
					}
					break;
				case 0x44:
					// ISO8601形式のタイム（NUL終端を取り除く）
					if ((byteArrayField.length > 0) && (byteArrayField[byteArrayField.length - 1] == 0)) {
						parseIsoTime(new String(byteArrayField,
								0, byteArrayField.length - 1));
					} else {
						parseIsoTime(new String(byteArrayField));
					}
					break;
				case 0x47:
					parseHttpHeaders(new String(byteArrayField));
					break;
				// Body (0x48) and end-of-body (0x49) headers are handled the same way, except that
				// end-of-body also sets endOfBody.
				case 0x48:
					contentLength += byteArrayField.length;
					if (output != null) {
						output.write(byteArrayField);
					}
					break;
				case 0x49:
					endOfBody = true;
					contentLength += byteArrayField.length;
					if (output != null) {
						output.write(byteArrayField);
					}
					break;
				// The challenge and response payloads are stored raw; parseAuthChallenge and
				// parseAuthResponse decode them later.
				case 0x4d:
					authChallenge = byteArrayField;
					break;
				case 0x4e:
					authResponse = byteArrayField;
					break;
				}

				break;

			// 1バイト系
			case 0x80:
				// ヘッダIDと値の2バイトがあるはず
				if (remaining < 2) {
					throw new ObexException(
						ObexException.INIQUITY_HEADER,
						"1バイトヘッダの長さが不正です。");
				}
				// ptrのインクリメントだけでOK
				ptr++;
				break;

			// DWORD系
			case 0xc0:
				// ヘッダIDと値の5バイトがあるはず
				if (remaining < 5) {
					throw new ObexException(
						ObexException.INIQUITY_HEADER,
						"DWORDヘッダの長さが不正です。");
				}
				// The long cast on the top byte stops it from becoming negative. For example,
				// bytes FF 00 00 01 give 4278190081 instead of a negative int.
				headerValue = ((long)(headerBytes[ptr++] & 0xff) << 24)
					+ ((headerBytes[ptr++] & 0xff) << 16)
					+ ((headerBytes[ptr++] & 0xff) << 8)
					+ (headerBytes[ptr++] & 0xff);

				switch (headerId) {
				case 0xc0:
					// カウント
					count = headerValue;
					break;
				case 0xc4:
					// Dword形式のタイム
					time = localToGmt(headerValue * 1000);
					break;
				}
				break;
			}
		}
	}

	/**
	 * Accepts only the compact forms YYYYMMDDTHHMMSS (15 chars, local time) and YYYYMMDDTHHMMSSZ
	 * (16 chars, UTC), and stores the resulting epoch milliseconds in time.
	 */
	private void parseIsoTime(String isoTime) throws ObexException
	{
		if ((isoTime.length() != 15) && (isoTime.length() != 16)) {
			// 長さが不正
			throw new ObexException(
					ObexException.INIQUITY_HEADER,
					"ISO8601形式がOBEX規定のものではありません(1)。");
		}
		// Safe to index because the length check above guarantees at least 15 chars.
		if (isoTime.charAt(8) != 'T') {
			// 年月日と時刻を分けるTが無い
			throw new ObexException(
					ObexException.INIQUITY_HEADER,
					"ISO8601形式がOBEX規定のものではありません(2)。");
		}
		try {
			int year = Integer.parseInt(isoTime.substring(0, 4));
			int month = Integer.parseInt(isoTime.substring(4, 6));
			int date = Integer.parseInt(isoTime.substring(6, 8));
			int hour = Integer.parseInt(isoTime.substring(9, 11));
			int minute = Integer.parseInt(isoTime.substring(11, 13));
			int second = Integer.parseInt(isoTime.substring(13, 15));
			if (isoTime.length() == 16) {
				// GMT表記のとき
				if (isoTime.charAt(15) != 'Z') {
					throw new ObexException(
							ObexException.INIQUITY_HEADER,
							"ISO8601形式がOBEX規定のものではありません(3)。");
				}
				Calendar gmtCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
				// clear() zeroes milliseconds and the other fields before set, so the result
				// depends only on the parsed values; month - 1 converts to Calendar's zero-based
				// months.
				gmtCalendar.clear();
				gmtCalendar.set(year, month - 1, date, hour, minute, second);
				time = gmtCalendar.getTime().getTime();
			} else {
				// ローカル時刻のとき
				Calendar localCalendar = Calendar.getInstance();
				localCalendar.clear();
				localCalendar.set(year, month - 1, date, hour, minute, second);
				time = localCalendar.getTime().getTime();
			}
		} catch (NumberFormatException e) {
			// 数値変換エラー
			throw new ObexException(
					ObexException.INIQUITY_HEADER,
					"ISO8601形式がOBEX規定のものではありません(4)。");
		}
	}

	/**
	 * Splits the text at line breaks and stores each line as name and value, separated at the
	 * first colon and trimmed, so a value may contain further colons. A blank line, including one
	 * made by two consecutive CRLFs, has no colon and raises ObexException. A repeated name keeps
	 * its last value.
	 */
	private void parseHttpHeaders(String httpHeaderField) throws ObexException
	{
		// 最終バイトがNULの場合は取り除く
		if (httpHeaderField.endsWith("\00")) {
			httpHeaderField = httpHeaderField.substring(0, httpHeaderField.length() - 1);
		}
		// ヘッダはCR+LFで区切られてるはず(RFC2616)
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new StringReader(httpHeaderField));
			String line;
			int colonIndex;
			// readLine ends a line at CR, LF or CRLF, so a trailing CRLF does not produce an empty
			// line.
			while ((line = reader.readLine()) != null) {
				if ((colonIndex = line.indexOf(":")) == -1) {
					throw new ObexException(
							ObexException.INIQUITY_HEADER,
							"HTTPヘッダの内容が不正です(1)。");
				}
				receivedHttpHeaders.put(
						line.substring(0, colonIndex).trim(),
						line.substring(colonIndex + 1).trim());
			}
		} catch (IOException e) {
			throw new ObexException(
					ObexException.INIQUITY_HEADER,
					"HTTPヘッダの内容が不正です(2)。");
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException ignored) {
			}
		}
	}

	/**
	 * GMT時刻をローカルタイムに変換します。
	 */
	static private long gmtToLocal(long gmt)
	{
		TimeZone gmtTimeZone = TimeZone.getTimeZone("GMT");
		Calendar gmtCalendar = Calendar.getInstance(gmtTimeZone);
		gmtCalendar.setTime(new Date(gmt));
		Calendar localCalendar = Calendar.getInstance();
		localCalendar.set(Calendar.ERA, gmtCalendar.get(Calendar.ERA));
		localCalendar.set(Calendar.YEAR, gmtCalendar.get(Calendar.YEAR));
		localCalendar.set(Calendar.MONTH, gmtCalendar.get(Calendar.MONTH));
		localCalendar.set(Calendar.DATE, gmtCalendar.get(Calendar.DATE));
		localCalendar.set(Calendar.HOUR_OF_DAY, gmtCalendar.get(Calendar.HOUR_OF_DAY));
		localCalendar.set(Calendar.MINUTE, gmtCalendar.get(Calendar.MINUTE));
		localCalendar.set(Calendar.SECOND, gmtCalendar.get(Calendar.SECOND));
		localCalendar.set(Calendar.MILLISECOND, gmtCalendar.get(Calendar.MILLISECOND));
		return localCalendar.getTime().getTime();
	}

	/**
	 * ローカルタイムをGMT時刻に変換します。
	 */
	static private long localToGmt(long local)
	{
		Calendar localCalendar = Calendar.getInstance();
		localCalendar.setTime(new Date(local));
		TimeZone gmtTimeZone = TimeZone.getTimeZone("GMT");
		Calendar gmtCalendar = Calendar.getInstance(gmtTimeZone);
		gmtCalendar.set(Calendar.ERA, localCalendar.get(Calendar.ERA));
		gmtCalendar.set(Calendar.YEAR, localCalendar.get(Calendar.YEAR));
		gmtCalendar.set(Calendar.MONTH, localCalendar.get(Calendar.MONTH));
		gmtCalendar.set(Calendar.DATE, localCalendar.get(Calendar.DATE));
		gmtCalendar.set(Calendar.HOUR_OF_DAY, localCalendar.get(Calendar.HOUR_OF_DAY));
		gmtCalendar.set(Calendar.MINUTE, localCalendar.get(Calendar.MINUTE));
		gmtCalendar.set(Calendar.SECOND, localCalendar.get(Calendar.SECOND));
		gmtCalendar.set(Calendar.MILLISECOND, localCalendar.get(Calendar.MILLISECOND));
		return gmtCalendar.getTime().getTime();
	}

	/**
	 * Restores the absent sentinels that the getters report (-1 count, Long.MIN_VALUE time, null
	 * strings and body). It creates a new header table rather than clearing the old one, so an
	 * Enumeration handed out earlier still walks the previous table.
	 */
	void resetReceived()
	{
		received = false;
		endOfBody = false;
		contentLength = 0;
		count = -1;
		time = Long.MIN_VALUE;
		description = null;
		type = null;
		name = null;
		body = null;
		receivedHttpHeaders = new Hashtable();
	}

	/**
	 * Restores every outgoing sentinel so the next buildHeaderBytes emits no headers; it does not
	 * touch useDwordTime or the authentication fields.
	 */
	void resetOutgoing()
	{
		outCount = -1;
		outTime = Long.MIN_VALUE;
		outLength = -1;
		outDescription = null;
		outType = null;
		outName = null;
		outBody = null;
		outHttpHeaders = new Hashtable();
	}

	/**
	 * Builds a 5-byte header: the ID, then the low 32 bits of value in big-endian order. Example:
	 * value 300 gives bytes id, 00, 00, 01, 2C.
	 */
	private static void putDwordHeader(Hashtable dest, int headerId, long value)
		throws ObexException
	{
		if ((headerId & 0xc0) != 0xc0) {
			throw new ObexException(
				ObexException.INTERNAL_ERROR,
				"DWORDヘッダではないヘッダコードでDWORDヘッダを取り扱っています。");
		}
		byte[] headerBytes = new byte[5];
		headerBytes[0] = (byte)headerId;
		headerBytes[1] = (byte)((value >>> 24) & 0xff);
		headerBytes[2] = (byte)((value >>> 16) & 0xff);
		headerBytes[3] = (byte)((value >>> 8) & 0xff);
		headerBytes[4] = (byte)(value & 0xff);
		// Every put method and the extra-header loop in buildHeaderBytes compute the Hashtable key
		// with this same expression from the ID byte, so a later header whose key matches replaces
		// the earlier one.
		dest.put(Integer.toHexString(headerBytes[0] & ~0xc0), headerBytes);
	}

	private static void putStringHeader(Hashtable dest, int headerId, String value)
		throws ObexException
	{
		if ((headerId & 0xc0) != 0) {
			throw new ObexException(
				ObexException.INTERNAL_ERROR,
				"STRINGヘッダではないヘッダコードでSTRINGヘッダを取り扱っています。");
		}
		// The size is 3 bytes of ID and length, 2 bytes per char, and a 2-byte NUL terminator.
		// Example: "ab" gives 9 bytes: id, 00 09, 00 61, 00 62, 00 00.
		byte[] headerBytes = new byte[2 + (value.length() * 2) + 3];
		headerBytes[0] = (byte)headerId;
		headerBytes[1] = (byte)(headerBytes.length >>> 8);
		headerBytes[2] = (byte)headerBytes.length;
		char[] charBuffer = new char[value.length()];
		value.getChars(0, charBuffer.length, charBuffer, 0);
		int bufferLength;
		for (bufferLength = 0; bufferLength < charBuffer.length; bufferLength++) {
			headerBytes[3 + (bufferLength << 1)] = (byte)(charBuffer[bufferLength] >>> 8);
			headerBytes[3 + (bufferLength << 1) + 1] = (byte)charBuffer[bufferLength];
		}
		// 終端
		headerBytes[3 + (bufferLength << 1)] = (byte)0;
		headerBytes[3 + (bufferLength << 1) + 1] = (byte)0;

		dest.put(Integer.toHexString(headerBytes[0] & ~0xc0), headerBytes);
	}

	private static void putBytesHeader(Hashtable dest, int headerId, byte[] value)
		throws ObexException
	{
		if ((headerId & 0xc0) != 0x40) {
			throw new ObexException(
				ObexException.INTERNAL_ERROR,
				"BYTESヘッダではないヘッダコードでBYTESヘッダを取り扱っています。");
		}
		// The length field counts the 3-byte prefix, so a 4-byte value gives a 7-byte header with
		// length bytes 00 07.
		byte[] headerBytes = new byte[value.length + 3];
		headerBytes[0] = (byte)headerId;
		headerBytes[1] = (byte)(headerBytes.length >>> 8);
		headerBytes[2] = (byte)headerBytes.length;
		System.arraycopy(value, 0, headerBytes, 3, value.length);
		dest.put(Integer.toHexString(headerBytes[0] & ~0xc0), headerBytes);
	}

	/**
	 * Collects every outgoing header that is not at its absent sentinel into a Hashtable and
	 * returns their bytes joined together. Headers from getExtraHeaders are checked for consistent
	 * lengths and can replace the built ones through the shared key scheme. The body is never
	 * included here. When nothing is set, the result is an empty array.
	 */
	final byte[] buildHeaderBytes() throws ObexException
	{
		Hashtable headers = new Hashtable();
		if (outCount != -1) {
			// カウント
			putDwordHeader(headers, 0xc0, outCount);
		}
		if (outTime != Long.MIN_VALUE) {
			// タイム（Dword形式またはISO8601形式）
			if (useDwordTime) {
				// Integer division drops the milliseconds; the seconds value is local wall-clock
				// time, as parseHeaders expects for ID 0xc4.
				putDwordHeader(headers, 0xc4,
						gmtToLocal(outTime) / 1000);
			} else {
				// The text form is always written in UTC with a trailing Z and a NUL, so
				// parseIsoTime sees the 16-char form after it removes the NUL.
				Calendar timeGregorianCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
				timeGregorianCalendar.clear();
				timeGregorianCalendar.setTime(new Date(outTime));
				putBytesHeader(headers, 0x44,
						new StringBuffer()
							.append(lastChars("000" + timeGregorianCalendar.get(Calendar.YEAR), 4))
							.append(lastChars("0" + (timeGregorianCalendar.get(Calendar.MONTH) + 1), 2))
							.append(lastChars("0" + timeGregorianCalendar.get(Calendar.DATE), 2))
							.append("T") 
							.append(lastChars("0" + timeGregorianCalendar.get(Calendar.HOUR_OF_DAY), 2))
							.append(lastChars("0" + timeGregorianCalendar.get(Calendar.MINUTE), 2))
							.append(lastChars("0" + timeGregorianCalendar.get(Calendar.SECOND), 2))
							.append("Z\00")
						.toString().getBytes());
			}
		}
		if (outLength != -1) {
			// ボディの長さ
			putDwordHeader(headers, 0xc3, outLength);
		}
		if (outName != null) {
			// ファイル名
			putStringHeader(headers, 0x01, outName);
		}
		if (outType != null) {
			// タイプ
			putBytesHeader(headers, 0x42, 
				(new StringBuffer().append(outType).append("\00")).toString().getBytes());
		}
		if (outDescription != null) {
			// 説明
			putStringHeader(headers, 0x05, outDescription);
		}
		if (outHttpHeaders.size() != 0) {
			// HTTPヘッダ
			StringBuffer httpFields = new StringBuffer();
			Enumeration keys = outHttpHeaders.keys();
			Enumeration values = outHttpHeaders.elements();
			while (keys.hasMoreElements()) {
				httpFields.append((String)keys.nextElement());
				httpFields.append(": ");
				httpFields.append((String)values.nextElement());
				// HTTP仕様にならいCR+LF(0x0d 0x0a)を使う。
				httpFields.append("\r\n");
			}
			httpFields.append("\00");
			putBytesHeader(headers, 0x47, httpFields.toString().getBytes());
		}

		// Rules enforced per type: a string header needs a length field equal to the array length
		// and an even payload; a byte-array header needs a matching length field; a one-byte
		// header must be exactly 2 bytes; a 4-byte header must be exactly 5 bytes.
		byte[][] additionalHeaders = getExtraHeaders();
		if (additionalHeaders != null) {
			// 追加ヘッダ
			// 長さを検査したうえで既存のヘッダを上書きまたは追加する
			//   キーはヘッダIDから種別ビットを除いた値なので、それを用いる。
			for (int i = 0; i < additionalHeaders.length; i++) {
				if (additionalHeaders[i] == null) {
					throw new ObexException(
						ObexException.INTERNAL_ERROR,
						"追加ヘッダにnullが含まれています。");
				}

				// 最低でも1バイトの要素が存在するはず
				int l = additionalHeaders[i].length;
				// ヘッダの長さ検査
				if (l == 0) {
					throw new ObexException(
						ObexException.INTERNAL_ERROR,
						"追加ヘッダの長さが不適切です。");
				}
				switch (additionalHeaders[i][0] & 0xc0) {
				case 0x00:
					// UNICODE系
					if (l < 3) {
						throw new ObexException(
							ObexException.INTERNAL_ERROR,
							"追加STRINGヘッダの長さが不適切です(1)。");
					} 
					// 2バイト目と3バイト目でヘッダ長
					if ((((additionalHeaders[i][1] & 0xff) << 8)
							+ (additionalHeaders[i][2] & 0xff)) != l) {
						throw new ObexException(
							ObexException.INTERNAL_ERROR,
							"追加STRINGヘッダの長さが不適切です(2)。");
					}
					if (((l - 3) & 1) != 0) {
						throw new ObexException(
							ObexException.INTERNAL_ERROR,
							"追加STRINGヘッダの長さが不適切です(3)。");
					}
					break;

				case 0x40:
					// byte配列系
					if (l < 3) {
						throw new ObexException(
							ObexException.INTERNAL_ERROR,
							"追加BYTESヘッダの長さが不適切です(1)。");
					}
					// 2バイト目と3バイト目でヘッダ長
					if ((((additionalHeaders[i][1] & 0xff) << 8)
							+ (additionalHeaders[i][2] & 0xff)) != l) {
						throw new ObexException(
							ObexException.INTERNAL_ERROR,
							"追加BYTESヘッダの長さが不適切です(2)。");
					}	
					break;

				case 0x80:
					// 1バイト系
					if (l != 2) {
						throw new ObexException(
							ObexException.INTERNAL_ERROR,
							"追加BYTEヘッダの長さが不適切です。");
					}
					break;

				case 0xc0:
					// DWORD系
					if (l != 5) {
						throw new ObexException(
							ObexException.INTERNAL_ERROR,
							"追加DWORDヘッダの長さが不適切です。");
					}	
					break;
				}
				headers.put(Integer.toHexString(additionalHeaders[i][0] & ~0xc0),
						additionalHeaders[i]);
			}
		}

		// The output order follows the Hashtable enumeration, which Hashtable does not tie to
		// insertion order.
		Enumeration headerElements = headers.elements();
		ByteArrayOutputStream headerStream = new ByteArrayOutputStream();
		try {
			while (headerElements.hasMoreElements()) {
				headerStream.write((byte[])headerElements.nextElement());
			}
			// The catch exists only because the write and close calls declare IOException; no
			// exception from it is reported.
			headerStream.close();
		} catch (IOException ignored) {
		}

		return headerStream.toByteArray();
	}

	/**
	 * Overridable hook for extra pre-encoded headers, each array being one complete header;
	 * returning null adds none.
	 */
	byte[][] getExtraHeaders() throws ObexException
	{
		return null;
	}

	/**
	 * Any exception from close is swallowed, so finalization always continues to super.finalize.
	 */
	protected void finalize() throws Throwable
	{
		try {
			close();
		} catch (Throwable ignored) {
		}
		super.finalize();
	}

	/**
	 * このコネクションの送信可能なデータサイズを返します。
	 * <p>
	 * 初期値は255バイトです。
	 * </p>
	 *
	 * @return 送信可能なデータサイズ
	 */
	public int getSendMTU()
	{
		return sendMtu;
	}

	/**
	 * このコネクションの受信可能なデータサイズを返します。
	 * <p>
	 * 初期値は255バイトです。 </p>
	 *
	 * @return 受信可能なデータサイズ
	 */
	public int getReceiveMTU()
	{
		return receiveMtu;
	}

	/**
	 * コネクションをクローズします。
	 *
	 * @throws ObexException 入出力エラーが発生した場合
	 */
	public void close() throws ObexException
	{
		if (closed) {
			return;
		}
		closed = true;
		socket.close();
	}

	/**
	 * The packet must already carry its own length in bytes 1 and 2, and that length must equal
	 * the array size, be at least 3 and be no greater than the send MTU. Example: a 7-byte packet
	 * must have 00 07 there. The loop resends from the returned offset until every byte has gone
	 * out.
	 */
	final void sendPacket(byte[] packet) throws ObexException
	{
		if (packet.length < 3) {
			// 送信パケットのサイズが3バイト未満
			throw new ObexException(
				ObexException.INTERNAL_ERROR,
				"送信パケットのサイズが３バイト以下です。");
		}
		int postSize = ((packet[1] & 0xff) << 8) + (packet[2] & 0xff);
		if (postSize != packet.length) {
			throw new ObexException(
				ObexException.INTERNAL_ERROR,
				"送信パケットのサイズと実際のパケットのサイズが一致しません。");
		}
		if (postSize > getSendMTU()) {
			throw new ObexException(
				ObexException.INTERNAL_ERROR,
				"送信パケットのサイズが送信可能パケットサイズを超えています。");
		}
		int offset = 0;
		while (offset < packet.length) {
			offset += socket.send(packet, offset, packet.length - offset);
		}
	}

	/**
	 * Reads exactly the 3-byte opcode and length prefix first, then sizes the packet from it.
	 * bytesReceived carries over into the second loop, which resumes at offset 3. Example: length
	 * 0x0010 allocates 16 bytes and reads 13 more. Lengths below 3 or above the receive MTU are
	 * rejected before any allocation.
	 */
	final byte[] receivePacket() throws ObexException
	{
		byte[] sizeBuffer = new byte[3];
		int bytesReceived = 0;
		while (bytesReceived < sizeBuffer.length) {
			bytesReceived += socket.receive(sizeBuffer, bytesReceived, sizeBuffer.length - bytesReceived);
		}
		int packetSize = ((sizeBuffer[1] & 0xff) << 8) + (sizeBuffer[2] & 0xff);
		if (packetSize < 3) {
			// 受信したパケットサイズが3バイト未満
			throw new ObexException(
					ObexException.ILLEGAL_PACKET,
					"受信したパケットサイズが３バイト以下です。");
		}
		if (packetSize > getReceiveMTU()) {
			throw new ObexException(
					ObexException.ILLEGAL_PACKET,
					"受信したパケットサイズが最大バイト以上です。");
		}
		byte[] packetBytes = new byte[packetSize];
		System.arraycopy(sizeBuffer, 0, packetBytes, 0, sizeBuffer.length);
		while (bytesReceived < packetBytes.length) {
			bytesReceived += socket.receive(packetBytes, bytesReceived, packetBytes.length - bytesReceived);
		}
		return packetBytes;
	}

	/**
	 * count must not exceed the length of source, or substring throws.
	 */
	private static String lastChars(String source, int count)
	{
		return source.substring(source.length() - count);
	}

	/**
	 * 認証を行うためのパスワードを設定します。
	 * <p>認証データを作成するときに使用するパスワードを設定します。
	 * {@link ObexAuthenticator}クラスによってパスワードを取得する場合はこの値を設定しなくても構いません。
	 * </p>
	 *
	 * @param password 認証のためのパスワード
	 */
	public final void setPassword(String password)
	{
		this.password = password;
	}

	/**
	 * 認証を行うための{@link ObexAuthenticator}クラスの参照を設定します。
	 * <p>認証データを作成するときに発生した認証チャレンジのユーザ名に対応するパスワードをこのクラスの実装によって取得します。
	 * これを設定しないと{@link #setPassword}メソッドで設定したパスワードを使用します。
	 * </p>
	 *
	 * @param authenticator {@link ObexAuthenticator}クラスの参照
	 */
	public final void setAuthenticator(ObexAuthenticator authenticator)
	{
		this.authenticator = authenticator;
	}

	/**
	 * OBEXの認証に使用するプライベートキーを設定します。
	 * <p>OBEXの認証チャレンジに挿入されるナンスの作成の際に使用するプライベートキーを設定します。デフォルトは"KS-J-OBEX"です。
	 * </p>
	 *
	 * @param privateKey 設定するプライベートキーの文字列
	 * @throws NullPointerException プライベートキーに{@code null}が指定された場合
	 */
	public final void setPrivateKey(String privateKey)
	{
		if (privateKey == null) {
			throw new NullPointerException();
		}
		this.privateKey = privateKey;
	}

	/**
	 * Decodes tag-length-value entries, each with a 1-byte tag and a 1-byte length. nonce, options
	 * and the realm fields are reset first, so a missing tag leaves its default; realmCharset is
	 * not reset. At least 3 bytes must remain before each entry, so a final entry with an empty
	 * value is rejected. Unknown tags are skipped.
	 */
	final void parseAuthChallenge(byte[] challengeData)
		throws ObexException
	{
		nonce = null;
		options = 0;
		realm = null;
		realmBytes = null;
		int pos = 0;
		while (pos < challengeData.length) {
			if ((challengeData.length - pos) < 3) {
				throw new ObexException(
					ObexException.INIQUITY_HEADER,
					"AuthenticateChallengeヘッダの構造が不正です(1)。");
			}
			int tag = challengeData[pos++] & 0xff;
			int dataLength = challengeData[pos++] & 0xff;
			if ((challengeData.length - pos) < dataLength) {
				throw new ObexException(
					ObexException.INIQUITY_HEADER,
					"AuthenticateChallengeヘッダの構造が不正です(2)。");
			}
			byte[] authChallengeValue = new byte[dataLength];
			System.arraycopy(challengeData, pos, authChallengeValue, 0, dataLength);
			pos += dataLength;
			switch (tag) {
			case 0x00:
				// ナンス
				nonce = authChallengeValue;
				break;
			case 0x01:
				// オプション
				if (authChallengeValue.length != 1) {
					throw new ObexException(
						ObexException.INIQUITY_HEADER,
						"AuthenticateChallengeヘッダの構造が不正です(3)。");
				}
				options = authChallengeValue[0] & 0xff;
				break;
			case 0x02:
				// レルム
				if (authChallengeValue.length < 2) {
					throw new ObexException(
						ObexException.INIQUITY_HEADER,
						"AuthenticateChallengeヘッダの構造が不正です(4)。");
				}
				realmCharset = authChallengeValue[0] & 0xff;
				realmBytes = authChallengeValue;
				String charsetName = null;
				realm = null;
				// Charset codes other than the listed ones leave charsetName null, so realm stays
				// null while realmBytes still holds the raw value.
				switch (realmCharset) {
				case ASCII:
					charsetName = "ASCII";
					break;
				case ISO_8859_1:
				case ISO_8859_2:
				case ISO_8859_3:
				case ISO_8859_4:
				case ISO_8859_5:
				case ISO_8859_6:
				case ISO_8859_7:
				case ISO_8859_8:
				case ISO_8859_9:
					// Builds the charset name from the code, for example code 5 gives
					// "ISO-8859-5".
					charsetName = new StringBuffer().append("ISO-8859-")
					.append(realmCharset).toString();
					break;
				case UNICODE:
					charsetName = "UnicodeBig";
					break;
				}
				if (charsetName != null) {
					try {
						// Offset 1 skips the charset byte; an encoding the runtime does not
						// support leaves realm null.
						realm = new String(realmBytes, 1, realmBytes.length - 1, charsetName);
					} catch (UnsupportedEncodingException e) {
					}
				}
				break;
			}
		}
	}

	/**
	 * Uses the same tag-length-value layout as parseAuthChallenge: tag 0x00 is the digest, 0x01
	 * the user name, decoded with the default charset, and 0x02 the nonce, which overwrites the
	 * shared nonce field.
	 */
	final void parseAuthResponse(byte[] responseData)
		throws ObexException
	{
		digest = null;
		username = null;
		nonce = null;
		int pos = 0;
		while (pos < responseData.length) {
			if ((responseData.length - pos) < 3) {
				throw new ObexException(
						ObexException.INIQUITY_HEADER,
						"AuthenticateChallengeヘッダの構造が不正です(1)。");
			}
			int tag = responseData[pos++] & 0xff;
			int dataLength = responseData[pos++] & 0xff;
			if ((responseData.length - pos) < dataLength) {
				throw new ObexException(
						ObexException.INIQUITY_HEADER,
						"AuthenticateChallengeヘッダの構造が不正です(2)。");
			}
			byte[] authResponseValue = new byte[dataLength];
			System.arraycopy(responseData, pos, authResponseValue, 0, dataLength);
			pos += dataLength;
			switch (tag) {
			case 0x00:
				// ダイジェスト
				digest = authResponseValue;
				break;
			case 0x01:
				// ユーザ名
				username = new String(authResponseValue);
				break;
			case 0x02:
				// ナンス
				nonce = authResponseValue;
				break;
			}
		}
	}

	/**
	 * Hashes 8 random bytes, a ':' and the private key bytes with MD5, so each nonce is 16 bytes
	 * and differs on every call.
	 */
	final byte[] createNonce()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] randomBytes = new byte[8];
		random.nextBytes(randomBytes);
		try {
			baos.write(randomBytes);
			baos.write(':');
			baos.write(privateKey.getBytes());
			baos.close();
		} catch (IOException e) {
		}

		try {
			return MessageDigest.getInstance("MD5").digest(baos.toByteArray());
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("MD5の計算でNoSuchAlgorithmExceptionがthrowされました。");
		}
	}

	final boolean hasAuthentication()
	{
		// Reports whether getPassword has a source to draw from: a fixed password or an
		// authenticator.
		if ((this.password != null) || (this.authenticator != null)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns MD5(nonce ':' password), where the password comes from getPassword for userId. The
	 * parameter shadows the nonce field and the local password shadows the password field. A null
	 * password throws IllegalStateException, which the IOException catch does not intercept.
	 */
	final byte[] computeDigest(byte[] nonce, String userId)
		throws ObexException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			baos.write(nonce);
			baos.write(':');
			String password = getPassword(userId);
			if (password == null) {
				// パスワードを取得できなかった場合はIllegalStateException
				throw new IllegalStateException("認証を行うためのパスワードが取得できませんでした。");
			} else {
				baos.write(password.getBytes());
			}
			baos.close();
		} catch (IOException e) {
		}
		try {
			return MessageDigest.getInstance("MD5").digest(baos.toByteArray());
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("MD5の計算でNoSuchAlgorithmExceptionがthrowされました。");
		}
	}

	private String getPassword(String userId) throws ObexException
	{
		if (authenticator != null) {
			return authenticator.getPassword(userId);
		} else {
			return password;
		}
	}

	/**
	 * Recomputes the expected digest from challengeNonce, the nonce this side issued, and compares
	 * it byte by byte. A length mismatch returns false at once.
	 */
	final boolean verifyDigest(byte[] digest, String userId)
		throws ObexException
	{
		byte[] computed = computeDigest(challengeNonce, userId);
		if (computed.length != digest.length) {
			return false;
		}
		for (int i = 0; i < computed.length; i++) {
			if (computed[i] != digest[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Writes header ID 0x4d with two placeholder length bytes, patched once the full size is
	 * known. After them come the nonce (tag 0x00), a one-byte options entry only when this is an
	 * ObexServerConnection, and the realm (tag 0x02) prefixed with its charset byte. Example: a
	 * 16-byte nonce with no options or realm gives 3 + 2 + 16 = 21 bytes, with length bytes 00 15.
	 */
	final byte[] buildChallengeBytes()
	{
		byte[] resultBytes = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Authenticate Challengeヘッダ
			baos.write(0x4d);
			// 文字長
			baos.write(0);
			baos.write(0);

			// ナンス
			baos.write(0x00);
			baos.write(challengeNonce.length);
			baos.write(challengeNonce);

			// オプション
			if (this instanceof ObexServerConnection) {
				baos.write(0x01);
				baos.write(1);
				baos.write(outOptions);
			}

			// レルム
			if (outRealm != null) {
				byte[] realmStringBytes;
				// Charset code 0 selects ASCII, codes up to 9 select the matching ISO-8859 part,
				// and any larger code selects big-endian Unicode.
				if (outRealmCharset == ASCII) {
					realmStringBytes = outRealm.getBytes("ASCII");
				} else if (outRealmCharset <= ISO_8859_9){
					realmStringBytes = outRealm.getBytes(new StringBuffer()
							.append("ISO-8859-")
							.append(outRealmCharset).toString());
				} else {
					realmStringBytes = outRealm.getBytes("UnicodeBig");
				}
				baos.write(0x02);
				// The entry length counts the charset byte along with the encoded realm.
				baos.write(realmStringBytes.length + 1);
				baos.write(outRealmCharset);
				baos.write(realmStringBytes);
			}

			// ヘッダ長を書き込み
			baos.close();
			resultBytes = baos.toByteArray();
			// The final size is written back into bytes 1 and 2, replacing the zero placeholders.
			resultBytes[1] = (byte)(resultBytes.length >>> 8);
			resultBytes[2] = (byte)resultBytes.length;
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Authenticate Challengeの生成時にUnsupportedEncodingExceptionがthrowされました。");
		} catch (IOException e) {
		}

		return resultBytes;
	}

	/**
	 * Writes header ID 0x4e with the same patched length scheme: the digest as tag 0x00, then the
	 * user name as tag 0x01, only for an ObexClientConnection with outUserName set. Example: a
	 * 16-byte digest and no name gives 21 bytes, with length bytes 00 15.
	 */
	final byte[] buildResponseBytes()
	{
		byte[] resultBytes = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Authenticate Responseヘッダ
			baos.write(0x4e);
			// 文字長
			baos.write(0);
			baos.write(0);

			// ダイジェスト
			baos.write(0x00);
			baos.write(responseDigest.length);
			baos.write(responseDigest);

			// ユーザID
			if ((this instanceof ObexClientConnection) && (outUserName != null)) {
				baos.write(0x01);
				// Both calls encode with the platform default charset, so the length byte matches
				// the bytes written after it.
				baos.write(outUserName.getBytes().length);
				baos.write(outUserName.getBytes());
			}

			// ヘッダ長を書き込み
			baos.close();
			resultBytes = baos.toByteArray();
			resultBytes[1] = (byte)(resultBytes.length >>> 8);
			resultBytes[2] = (byte)resultBytes.length;
		} catch (IOException e) {
		}

		return resultBytes;
	}

	public void setUserId(String userId)
	{
		this.userId = userId;
	}
}
