package personal.sakaki.io;

/**
 * OBEX 認証で使用するユーザIDとパスワードを提供するオブジェクトのインタフェースです。
 */
public interface ObexAuthenticator {
	/**
	 * OBEXサーバーに対し送信するユーザIDを取得します。
	 * 
	 * @return		ユーザID
	 * @throws ObexException	処理中に問題が発生した場合
	 */
	public String getUserId() throws ObexException;

	/**
	 * OBEXサーバーに対し送信するパスワードを取得します。
	 * 
	 * @param realm	レルム
	 * @return		パスワード
	 * @throws ObexException	処理中に問題が発生した場合
	 */
	public String getPassword(String realm) throws ObexException;
}
