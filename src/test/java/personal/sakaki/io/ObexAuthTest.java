/*
 * Exercises OBEX digest authentication in both directions, between this library's TCP/IP client
 * and server and against hand-built raw packets. serveWithAuthentication configures a server that
 * demands a password, realm and user id before accept, then runs it on a background thread.
 * assertConnectsWith drives that server from the client side. The raw tests build the challenge
 * and response headers themselves with digest, responseHeader and nonceOf, so the wire layout is
 * checked independently of the library's encoder. Each peer runs through background and is joined
 * with await, which rethrows the peer's assertion failures in the test thread.
 */
package personal.sakaki.io;

import static org.junit.Assert.*;

import java.net.Socket;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.Future;

import org.junit.Test;

/**
 * OBEXのダイジェスト認証のテストです。
 */
public class ObexAuthTest extends ObexTestBase
{
	/** 認証を求めるサーバを起動します。 */
	private Future<Object> serveWithAuthentication() throws ObexException
	{
		// All settings are made on this thread before the server thread starts; the client later
		// reads the realm, codeset, read-only and user-id request flags back from the connection.
		final ObexServerConnection server = ObexManager.getServer("TCP/IP", serverSocket);
		server.setPassword("secret");
		server.setRealm(ObexConnection.ISO_8859_1, "Office");
		server.setRequestUserId(true);
		server.setReadOnly(true);
		server.setUserId("alice");
		return background(() -> {
			server.accept();
			server.receiveRequest();
			// Only a client that got through authentication reaches this request, whose name the
			// caller sets to "ok".
			assertEquals("ok", server.getName());
			server.sendResponse(ObexConnection.SUCCESS);
			return null;
		});
	}

	private void assertConnectsWith(ObexClientConnection client) throws Exception
	{
		// connect succeeds only if the client answers the server's challenge; the realm and flags
		// asserted next are exactly the values serveWithAuthentication configured.
		Future<Object> server = serveWithAuthentication();
		client.connect();
		assertEquals("Office", client.getRealm());
		assertEquals(ObexConnection.ISO_8859_1, client.getRealmCodeset());
		assertTrue(client.isReadOnly());
		assertTrue(client.isRequestUserId());
		client.setOperation(ObexConnection.PUT);
		client.setName("ok");
		client.sendRequest();
		await(server);
	}

	@Test
	public void connectAuthentication() throws Exception
	{
		ObexClientConnection client = client();
		// The authenticator supplies the user id and returns a password per user, null for any
		// user other than "alice".
		client.setAuthenticator(new ObexAuthenticator() {
			public String getUserId()
			{
				return "alice";
			}

			public String getPassword(String user)
			{
				return "alice".equals(user) ? "secret" : null;
			}
		});
		assertConnectsWith(client);

		// A fresh connection repeats the handshake with a fixed password and user id instead of a
		// callback.
		client = client();
		client.setPassword("secret");
		client.setUserId("alice");
		assertConnectsWith(client);
	}

	@Test(timeout = 20000)
	public void clientWithoutOrWithWrongPasswordIsRefused() throws Exception
	{
		// null means no password is set at all; the two cases fail with different statuses,
		// SERVER_ERROR without a password and AUTHENTICATION_FAILURE with a wrong one.
		for (String password : new String[] {null, "wrong"}) {
			Future<Object> server = serveWithAuthentication();
			ObexClientConnection client = client();
			client.setPassword(password);
			client.setUserId("alice");
			try {
				client.connect();
				fail();
			} catch (ObexException e) {
				assertEquals(password == null ? ObexException.SERVER_ERROR : ObexException.AUTHENTICATION_FAILURE,
						e.getStatus());
			}
			// Closing the client is what ends the server thread, whose work then fails with
			// DISCONNECTED, as the second catch expects.
			client.close();
			try {
				await(server);
				fail();
			} catch (ObexException e) {
				assertEquals(ObexException.DISCONNECTED, e.getStatus());
			}
		}
	}

	/**
	 * MD5 over the nonce, a ':' byte and the password bytes in the platform default charset,
	 * giving a 16-byte result.
	 */
	private static byte[] digest(byte[] nonce, String password) throws Exception
	{
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		md5.update(nonce);
		md5.update((byte)':');
		return md5.digest(password.getBytes());
	}

	/** Authenticate Responseヘッダ（ダイジェストと、userがnullでなければユーザID）を作ります。 */
	private static byte[] responseHeader(byte[] digest, String user)
	{
		byte[] id = (user == null) ? new byte[0] : user.getBytes();
		// Layout: id byte, two length bytes, tag 0 and the digest length, the digest, then
		// optionally tag 0x01, the id length and the user id bytes. Only the low length byte is
		// written, so the header must stay under 256 bytes; e.g. a 16-byte digest with user
		// "alice" gives 5 + 16 + 2 + 5 = 28.
		byte[] header = new byte[5 + digest.length + (user == null ? 0 : 2 + id.length)];
		header[0] = 0x4e;
		header[2] = (byte)header.length;
		header[4] = (byte)digest.length;
		System.arraycopy(digest, 0, header, 5, digest.length);
		if (user != null) {
			header[5 + digest.length] = 0x01;
			header[6 + digest.length] = (byte)id.length;
			System.arraycopy(id, 0, header, 7 + digest.length, id.length);
		}
		return header;
	}

	/** パケット先頭のAuthenticate Challengeヘッダからナンスを取り出します。 */
	private static byte[] nonceOf(byte[] packet, int headerOffset)
	{
		// Expects header id 0x4d with tag 0 three bytes after it; the nonce length sits at offset
		// 4 from the header and the nonce starts at offset 5.
		assertEquals(0x4d, packet[headerOffset] & 0xff);
		assertEquals(0x00, packet[headerOffset + 3]);
		int from = headerOffset + 5;
		return Arrays.copyOfRange(packet, from, from + packet[headerOffset + 4]);
	}

	@Test
	public void serverAuthenticatesRequest() throws Exception
	{
		Future<Object> peer = background(() -> {
			try (Socket socket = connectRaw(loopback())) {
				// Name header for "a.txt" as big-endian UTF-16 with a terminating zero: 3 header
				// bytes plus 6 two-byte units give the length 15.
				byte[] name = {0x01, 0, 15, 0, 'a', 0, '.', 0, 't', 0, 'x', 0, 't', 0, 0};
				byte[] put = {(byte)0x82, 0, 0};
				// 正しい応答、パスワード違い、ユーザID無し
				String[][] answers = {{"alice", "secret"}, {"alice", "wrong"}, {null, "secret"}};
				for (String[] answer : answers) {
					// Each round starts with a bare PUT that the server answers with a challenge;
					// the nonce is read from the header right after the 3-byte packet header.
					sendRaw(socket, put, new byte[0]);
					byte[] challenge = receiveRaw(socket);
					assertEquals(0xc1, challenge[0] & 0xff);
					byte[] response = responseHeader(digest(nonceOf(challenge, 3), answer[1]), answer[0]);
					byte[] headers = Arrays.copyOf(name, name.length + response.length);
					System.arraycopy(response, 0, headers, name.length, response.length);
					sendRaw(socket, put, headers);
					// Only the first round, with the right password and a user id, is accepted.
					// The wrong password and the missing user id (required by setRequestUserId)
					// are both refused with the same first byte as the challenge.
					assertEquals(answer == answers[0] ? 0xa0 : 0xc1, receiveRaw(socket)[0] & 0xff);
				}
			}
			return null;
		});
		ObexServerConnection server = ObexManager.getServer("TCP/IP", serverSocket);
		server.accept();
		server.setPassword("secret");
		server.setRequestUserId(true);
		server.setUserId("alice");
		// authenticate reads the retried request, so getName sees the name that only the second
		// PUT carried.
		server.receiveRequest();
		server.authenticate();
		assertEquals("a.txt", server.getName());
		server.sendResponse(ObexConnection.SUCCESS);

		// In each refused round, authenticate throws AUTHENTICATION_FAILURE; a response is still
		// sent because the raw peer blocks reading one.
		for (int i = 0; i < 2; i++) {
			server.receiveRequest();
			try {
				server.authenticate();
				fail();
			} catch (ObexException e) {
				assertEquals(ObexException.AUTHENTICATION_FAILURE, e.getStatus());
			}
			server.sendResponse(ObexConnection.UNAUTHORIZED);
		}
		await(peer);
	}

	@Test
	public void clientAnswersChallenge() throws Exception
	{
		byte[] nonce = pattern(16);
		byte[] data = pattern(3000);
		Future<Object> peer = background(() -> {
			// The raw peer plays the server: it accepts the CONNECT and answers with a success
			// packet, then answers the first PUT with a challenge carrying the 16-byte nonce.
			Socket socket = serverSocket.accept();
			receiveRaw(socket);
			sendRaw(socket, 0xa0, 0, 0, 0x10, 0, 0x08, 0x00);
			receiveRaw(socket);
			// Bytes 1-2 are filled in by sendRaw; the header length is 5 + 16 = 21, and tag 0
			// precedes the nonce length.
			byte[] challenge = {(byte)0xc1, 0, 0, 0x4d, 0, (byte)(5 + nonce.length), 0x00, (byte)nonce.length};
			sendRaw(socket, challenge, nonce);
			byte[] answer = receiveRaw(socket);
			// The client set no user id, so the expected response header holds only the digest, 21
			// bytes in all.
			byte[] expected = responseHeader(digest(nonce, "secret"), null);
			// The response header is located at the last 0x4e byte after the packet header; if
			// none is found it is assumed to end the packet.
			int at = answer.length - expected.length;
			for (int i = 3; i < answer.length; i++) {
				if (answer[i] == 0x4e) {
					at = i;
				}
			}
			assertArrayEquals(expected, Arrays.copyOfRange(answer, at, at + expected.length));
			// The rest of the body is pulled one packet at a time until one starts with 0x82, the
			// byte the raw tests use for PUT. Each packet adds its length minus 6, and the total
			// must equal the 3000 bytes sent.
			int received = 0;
			byte[] packet;
			do {
				sendRaw(socket, 0x90, 0, 0);
				packet = receiveRaw(socket);
				received += packet.length - 6;
			} while ((packet[0] & 0xff) != 0x82);
			sendRaw(socket, 0xa0, 0, 0);
			assertEquals(data.length, received);
			return null;
		});
		ObexClientConnection client = client();
		client.setPassword("secret");
		client.connect();
		client.setOperation(ObexConnection.PUT);
		client.setName("a.txt");
		client.setBody(data);
		client.sendRequest();
		assertEquals(ObexConnection.SUCCESS, client.getResponseCode());
		await(peer);
	}
}
