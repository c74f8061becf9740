/*
 * Feeds the TCP/IP server malformed headers and packets through a raw socket and checks the status
 * that receiveRequest or accept reports. It also checks that calls made in the wrong connection
 * state throw IllegalStateException or IllegalArgumentException. The raw helpers fill in each
 * packet's length bytes, so only the chosen content is malformed. One server object is reused
 * after each failure, which shows that a bad header or packet does not end the connection.
 */
package personal.sakaki.io;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.net.Socket;
import java.util.TimeZone;
import java.util.concurrent.Future;

import org.junit.Test;

/**
 * 不正なパケット・ヘッダと、状態に合わない呼び出しのテストです。
 */
public class ObexRulesTest extends ObexTestBase
{
	/**
	 * First byte plus two length bytes of a PUT packet; sendRaw overwrites the length bytes.
	 */
	private static final byte[] PUT = {(byte)0x82, 0, 0};

	private static byte[] bytesHeader(int id, String value)
	{
		// Value bytes are counted with value.length(), so only one-byte characters fit, and only
		// the low length byte is set; e.g. a 16-character time string gives a 19-byte header.
		byte[] header = new byte[3 + value.length()];
		header[0] = (byte)id;
		header[2] = (byte)header.length;
		System.arraycopy(value.getBytes(), 0, header, 3, value.length());
		return header;
	}

	private static void assertStatus(int status, ObexServerConnection server)
	{
		try {
			server.receiveRequest();
			fail();
		} catch (ObexException e) {
			// The exception message is passed as the failure text, so a wrong status shows what
			// the library reported.
			assertEquals(e.getMessage(), status, e.getStatus());
		}
	}

	@Test
	public void malformedHeadersAndPackets() throws Exception
	{
		byte[][] iniquity = {
			{0x01, 0, 6, 0, 'a', 0},		// 奇数長の文字列
			{0x42, 0, 9, 'x'},			// 長さが実際より長い
			{(byte)0xc0, 0, 0},			// DWORDが短い
			bytesHeader(0x44, "20231114X221320"),	// Tが無い
			bytesHeader(0x44, "2023AB14T221320"),	// 数字でない
			bytesHeader(0x44, "20231114T2213"),	// 長さが違う
			bytesHeader(0x44, "20231114T221320X"),	// Zで終わらない
			bytesHeader(0x47, "NoColon\0"),		// HTTPヘッダにコロンが無い
		};
		// Each malformed header travels in its own PUT, so every receiveRequest fails on exactly
		// one header.
		Future<Object> peer = background(() -> {
			try (Socket socket = connectRaw(loopback())) {
				for (byte[] header : iniquity) {
					sendRaw(socket, PUT, header);
				}
				// Three bad packets follow, each expected as ILLEGAL_PACKET: a name without a
				// terminator, a packet declaring length 2, and one declaring 0x1000 bytes with no
				// content. The final read keeps the socket open until the server closes.
				sendRaw(socket, PUT, new byte[] {0x01, 0, 5, 0, 'a'});	// 終端が無い
				socket.getOutputStream().write(new byte[] {(byte)0x82, 0, 2});
				socket.getOutputStream().write(new byte[] {(byte)0x82, 0x10, 0});
				socket.getInputStream().read();
			}
			return null;
		});
		ObexServerConnection server = ObexManager.getServer("TCP/IP", serverSocket);
		server.accept();
		for (int i = 0; i < iniquity.length; i++) {
			// Every malformed header yields INIQUITY_HEADER and leaves the connection usable for
			// the next request.
			assertStatus(ObexException.INIQUITY_HEADER, server);
		}
		assertStatus(ObexException.ILLEGAL_PACKET, server);
		assertStatus(ObexException.ILLEGAL_PACKET, server);
		assertStatus(ObexException.ILLEGAL_PACKET, server);
		server.close();
		await(peer);
	}

	@Test
	public void emptyNameAndUtcTimeFromAnotherPeer() throws Exception
	{
		// The default zone is moved away from UTC so that a time read or written in local time
		// would show up; finally restores it for other tests.
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		try {
			Future<Object> peer = background(() -> {
				try (Socket socket = connectRaw(loopback())) {
					// A PUT followed by a name header of length 3, with no content, which the
					// server must read as an empty name.
					byte[] putWithEmptyName = {(byte)0x82, 0, 0, 0x01, 0, 3};
					sendRaw(socket, putWithEmptyName, bytesHeader(0x44, "20231114T221320Z"));
					// ISO-8859-1 maps each byte to one char, so the ASCII time string can be found
					// in the raw response.
					String response = new String(receiveRaw(socket), "ISO-8859-1");
					assertTrue(response, response.contains("20231114T221320Z"));
				}
				return null;
			});
			ObexServerConnection server = ObexManager.getServer("TCP/IP", serverSocket);
			server.accept();
			server.receiveRequest();
			assertEquals("", server.getName());
			assertEquals(1700000000000L, server.getTime());
			// Setting the same millisecond value back must put the identical UTC string into the
			// response.
			server.setTime(1700000000000L);
			server.sendResponse(ObexConnection.SUCCESS);
			await(peer);
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void badConnectPackets() throws Exception
	{
		Future<Object> peer = background(() -> {
			// The first connection opens with a PUT instead of a CONNECT, and the second sends a
			// CONNECT whose trailing fields the server rejects. Each makes accept fail with
			// ILLEGAL_PACKET, and the same server object accepts again.
			try (Socket socket = loopback()) {
				sendRaw(socket, PUT, new byte[0]);
			}
			try (Socket socket = loopback()) {
				sendRaw(socket, 0x80, 0, 0, 0x10, 0, 0, 0x0f);
			}
			return null;
		});
		ObexServerConnection server = ObexManager.getServer("TCP/IP", serverSocket);
		for (int i = 0; i < 2; i++) {
			try {
				server.accept();
				fail();
			} catch (ObexException e) {
				assertEquals(ObexException.ILLEGAL_PACKET, e.getStatus());
			}
		}
		await(peer);

		peer = background(() -> {
			try (Socket socket = serverSocket.accept()) {
				receiveRaw(socket);
				// The success reply to CONNECT is one byte shorter than the seven-byte packets
				// used elsewhere, and the client rejects it as ILLEGAL_PACKET. The read holds the
				// socket open until the client closes.
				sendRaw(socket, 0xa0, 0, 0, 0x10, 0, 0x08);
				socket.getInputStream().read();
			}
			return null;
		});
		ObexClientConnection client = client();
		try {
			client.connect();
			fail();
		} catch (ObexException e) {
			assertEquals(ObexException.ILLEGAL_PACKET, e.getStatus());
		}
		client.close();
		await(peer);
	}

	private static void assertIllegalState(Runnable call)
	{
		try {
			call.run();
			fail();
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void callsInWrongState() throws Exception
	{
		// A client over a socket that is not connected refuses operations and getters with
		// IllegalStateException.
		ObexClientConnection unconnected = ObexManager.getClient("TCP/IP", new Socket());
		assertIllegalState(() -> unconnected.setOperation(ObexConnection.GET));
		assertIllegalState(() -> unconnected.getResponseCode());
		assertIllegalState(() -> unconnected.getName());
		assertIllegalState(() -> unconnected.getRealm());
		unconnected.close();

		exchange(s -> {
			// Right after accept no request has been received, so getOperation, a second accept
			// and sendResponse are all refused.
			assertIllegalState(() -> s.getOperation());
			try {
				s.accept();
				fail();
			} catch (IllegalStateException expected) {
			}
			try {
				s.sendResponse(ObexConnection.SUCCESS);
				fail();
			} catch (IllegalStateException expected) {
			}
			s.receiveRequest();
			// The request is a PUT, so the SETPATH flag is refused. authenticate is refused on
			// this server, which has no password set. A response body stream for the PUT is
			// rejected as IllegalArgumentException.
			assertIllegalState(() -> s.isSetPath_BackupLevel());
			try {
				s.authenticate();
				fail();
			} catch (IllegalStateException expected) {
			}
			try {
				s.sendResponse(ObexConnection.SUCCESS, new ByteArrayInputStream(new byte[1]));
				fail();
			} catch (IllegalArgumentException expected) {
			}
			s.sendResponse(ObexConnection.SUCCESS);
		}, client -> {
			try {
				// exchange has already connected the client, so a second connect is refused, as is
				// sendRequest before setOperation; a GET with an input stream to send is an
				// illegal argument.
				client.connect();
				fail();
			} catch (IllegalStateException expected) {
			}
			try {
				client.sendRequest();
				fail();
			} catch (IllegalStateException expected) {
			}
			client.setOperation(ObexConnection.GET);
			try {
				client.sendRequest(new ByteArrayInputStream(new byte[1]), null);
				fail();
			} catch (IllegalArgumentException expected) {
			}
			client.setOperation(ObexConnection.PUT);
			// This PUT completes the request the server job waits for in receiveRequest.
			client.sendRequest();
		});

		// A server that never accepted cannot receive requests.
		ObexServerConnection server = ObexManager.getServer("TCP/IP", serverSocket);
		try {
			server.receiveRequest();
			fail();
		} catch (IllegalStateException expected) {
		}
	}
}
