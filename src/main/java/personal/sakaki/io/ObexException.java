package personal.sakaki.io;

import java.io.IOException;

/**
 * OBEX接続を行うクラスで発生する例外です。
 * <p>
 * OBEXパケットのフォーマットやOBEXプロトコルの運用に関する定義に外れる事態が
 * 発生したり、OBEXストリームとしての実現にあたり障害がある時にスローされます。
 * </p>
 * @see #getStatus()
 */
public class ObexException extends IOException {
	
	private int status;
	
	/**
	 * 原因不明
	 */
	public static final int UNKNWON_ERROR = 0;
	/**
	 * 定義違反（プロトコルなど）
	 */
	public static final int INIQUITY_HEADER = 1;
	/**
	 * リソース不足
	 */
	public static final int NO_RESOURCE = 2;
	/**
	 * 接続先を検出できなかった
	 */
	public static final int TARGET_NOT_FOUND = 3;
	/**
	 * 内部動作異常
	 */
	public static final int INTERNAL_ERROR = 4;
	/**
	 * 接続に失敗
	 */
	public static final int CONNECT_FAILURE = 5;
	/**
	 * 切断された
	 */
	public static final int DISCONNECTED = 6;
	/**
	 * パケットフォーマットが不正
	 */
	public static final int ILLEGAL_PACKET = 7;
	/**
	 * ヘッダが大きすぎる
	 */
	public static final int HEADER_TOO_LARGE = 8;
	/**
	 * サーバー側エラー
	 */
	public static final int SERVER_ERROR = 9;
	/**
	 * クライアント側からAbortがかけられた
	 */
	public static final int ABORT = 10;
	/**
	 * 認証に失敗
	 */
	public static final int AUTHENTICATION_FAILURE = 11;
	
	
	/**
	 * 何も設定せず例外を生成します。
	 */
	public ObexException() {
		super();
	}

	/**
	 * インスタンス生成時にメッセージを表わす文字列を設定します。
	 * @param message	メッセージ
	 */
	public ObexException(String message) {
		super(message);
	}

	/**
	 * インスタンス生成時に エラーステータスを設定します。
	 * @param status	エラーステータス
	 */
	public ObexException(int status) {
		super();
		this.status = status;
	}

	/**
	 * インスタンス生成時にエラーステータスとメッセージを表わす文字列を設定します。
	 * @param status	エラーステータス
	 * @param message	メッセージ
	 */
	public ObexException(int status, String message) {
		super(message);
		this.status = status;
	}

	
	/**
	 * エラーステータスを取得します。
	 * @return	エラーステータス
	 */
	public int getStatus() {
		return status;
	}

	
}
