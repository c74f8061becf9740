/*
 * Runs each OBEX operation between a TCP/IP server and client over loopback through exchange.
 * exchange runs the server job on a background thread after accept, and the client job after
 * connect. Each server job mirrors its client job: every sendRequest pairs with one receiveRequest
 * and sendResponse, so both lambdas must make the same requests in the same order. Covered here
 * are MTU agreement, PUT with headers, body and data streams, GET of a whole body or a stream,
 * error codes, SETPATH flags, and DISCONNECT followed by close.
 */
package personal.sakaki.io;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/**
 * ObexManagerから得たTCP/IPのサーバとクライアントで行う各操作のテストです。
 */
public class ObexTcpIpTest extends ObexTestBase
{
	/**
	 * A fixed millisecond value; the second PUT adds 60000 so the two requests carry different
	 * times.
	 */
	private static final long TIME = 1700000000000L;

	@Test
	public void connectAgreesOnMtu() throws Exception
	{
		// The array lets the server lambda pass values out; it is read only after exchange has
		// awaited the server thread.
		int[] serverMtu = new int[2];
		exchange(s -> {
			serverMtu[0] = s.getSendMTU();
			serverMtu[1] = s.getReceiveMTU();
		}, client -> {
			assertEquals(2048, client.getSendMTU());
			assertEquals(2048, client.getReceiveMTU());
		});
		assertArrayEquals(new int[] {2048, 2048}, serverMtu);
	}

	@Test
	public void putCarriesHeadersAndBody() throws Exception
	{
		byte[] data = pattern(5000);
		exchange(s -> {
			s.receiveRequest();
			assertEquals(ObexConnection.PUT, s.getOperation());
			// The non-ASCII name and description check that text headers arrive unchanged.
			assertEquals("報告書.txt", s.getName());
			assertEquals("text/plain", s.getType());
			assertEquals("説明", s.getDescription());
			assertEquals(3, s.getCount());
			assertEquals(TIME, s.getTime());
			assertEquals("ja", s.getHttpHeader("Content-Language"));
			assertArrayEquals(data, s.getBody());
			// The reported content length equals the 5000 body bytes.
			assertEquals(data.length, s.getContentLength());
			s.sendResponse(ObexConnection.SUCCESS);

			s.receiveRequest();
			assertEquals(TIME + 60000, s.getTime());
			s.sendResponse(ObexConnection.SUCCESS);
		}, client -> {
			client.setOperation(ObexConnection.PUT);
			client.setName("報告書.txt");
			client.setType("text/plain");
			client.setDescription("説明");
			client.setCount(3);
			client.setTime(TIME);
			client.addHttpHeader("Content-Language", "ja");
			client.setBody(data);
			client.sendRequest();
			assertEquals(ObexConnection.SUCCESS, client.getResponseCode());

			client.setOperation(ObexConnection.PUT);
			// The second PUT carries only a time, set after setTimeFormat(true), and the server
			// must still read back TIME + 60000.
			client.setTimeFormat(true);
			client.setTime(TIME + 60000);
			client.sendRequest();
			assertEquals(ObexConnection.SUCCESS, client.getResponseCode());
		});
	}

	@Test
	public void putThroughDataStreams() throws Exception
	{
		exchange(s -> {
			s.receiveRequest();
			DataInputStream in = s.openDataInputStream();
			// Values are read in the order they were written: the int, then the string from
			// writeUTF.
			assertEquals(42, in.readInt());
			assertEquals("こんにちは", in.readUTF());
			s.sendResponse(ObexConnection.SUCCESS);
		}, client -> {
			client.setOperation(ObexConnection.PUT);
			DataOutputStream out = client.openDataOutputStream();
			out.writeInt(42);
			out.writeUTF("こんにちは");
			out.close();
			client.sendRequest();
		});
	}

	@Test
	public void getReturnsBody() throws Exception
	{
		byte[] data = pattern(6000);
		exchange(s -> {
			s.receiveRequest();
			assertEquals("a.bin", s.getName());
			s.setBody(data);
			s.sendResponse(ObexConnection.SUCCESS);

			s.receiveRequest();
			// The second response streams 4500 bytes starting at offset 1 of data, so received
			// byte 0 is data[1] and byte 4499 is data[4500].
			s.sendResponse(ObexConnection.SUCCESS, new ByteArrayInputStream(data, 1, 4500));
		}, client -> {
			client.setOperation(ObexConnection.GET);
			client.setName("a.bin");
			client.sendRequest();
			assertArrayEquals(data, client.getBody());

			ByteArrayOutputStream received = new ByteArrayOutputStream();
			client.setOperation(ObexConnection.GET);
			// With a null input and an output stream, the client writes the GET body into
			// received.
			client.sendRequest(null, received);
			assertEquals(4500, received.size());
			assertEquals(data[1], received.toByteArray()[0]);
			assertEquals(data[4500], received.toByteArray()[4499]);
		});
	}

	@Test
	public void errorResponseFailsRequest() throws Exception
	{
		exchange(s -> {
			s.receiveRequest();
			s.sendResponse(ObexConnection.NOT_FOUND);
		}, client -> {
			client.setOperation(ObexConnection.GET);
			try {
				// An error response code makes sendRequest throw SERVER_ERROR, yet the actual code
				// stays readable from getResponseCode.
				client.sendRequest();
				fail();
			} catch (ObexException e) {
				assertEquals(ObexException.SERVER_ERROR, e.getStatus());
			}
			assertEquals(ObexConnection.NOT_FOUND, client.getResponseCode());
		});
	}

	@Test
	public void setPathCarriesFlags() throws Exception
	{
		exchange(s -> {
			s.receiveRequest();
			assertEquals(ObexConnection.SETPATH, s.getOperation());
			assertTrue(s.isSetPath_BackupLevel());
			assertTrue(s.isSetPath_NoFolderCreate());
			assertEquals("docs", s.getName());
			s.sendResponse(ObexConnection.SUCCESS);

			s.receiveRequest();
			// The second SETPATH did not set the flags again and the server sees them false, so
			// they do not carry over between requests.
			assertFalse(s.isSetPath_BackupLevel());
			assertFalse(s.isSetPath_NoFolderCreate());
			s.sendResponse(ObexConnection.SUCCESS);
		}, client -> {
			client.setOperation(ObexConnection.SETPATH);
			client.setSetPath_BackupLevel(true);
			client.setSetPath_NoFolderCreate(true);
			client.setName("docs");
			client.sendRequest();
			client.setOperation(ObexConnection.SETPATH);
			client.sendRequest();
		});
	}

	@Test
	public void disconnectAndClose() throws Exception
	{
		exchange(s -> {
			s.receiveRequest();
			assertEquals(ObexConnection.DISCONNECT, s.getOperation());
			s.sendResponse(ObexConnection.SUCCESS);
			// After DISCONNECT and close, both sides refuse further calls with
			// IllegalStateException.
			s.close();
			try {
				s.receiveRequest();
				fail();
			} catch (IllegalStateException expected) {
			}
		}, client -> {
			client.setOperation(ObexConnection.DISCONNECT);
			client.sendRequest();
			client.close();
			try {
				client.setOperation(ObexConnection.GET);
				fail();
			} catch (IllegalStateException expected) {
			}
		});
	}
}
