/*
 * Checks that transports registered with ObexManager are looked up by name, built from the given
 * class name and given the extra argument passed to getClient or getServer. It also checks that
 * deregistering removes them. LoopbackSocket is the registered class: as a server it accepts on a
 * ServerSocket argument, and as a client it connects to a port number on loopback. Bad
 * registrations are accepted and fail only when a connection is requested.
 */
package personal.sakaki.io;

import static org.junit.Assert.*;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Future;

import org.junit.Test;

/**
 * トランスポートの登録と、登録したソケットクラスによる接続のテストです。
 */
public class ObexManagerTest extends ObexTestBase
{
	/** 利用者が独自に用意するトランスポート（ループバックのTCP接続、MTUは512） */
	public static class LoopbackSocket implements ObexClientSocket, ObexServerSocket
	{
		/**
		 * Set through setParameter: an Integer port in the client role and a ServerSocket in the
		 * server role; the casts in connect and accept fail on anything else.
		 */
		private Object parameter;
		private Socket socket;

		public void setParameter(Object parameter)
		{
			this.parameter = parameter;
		}

		/**
		 * The fixed 512 is what the client reports as its send MTU in registeredTransportIsUsed.
		 */
		public int getMTU()
		{
			return 512;
		}

		public void open()
		{
		}

		public void connect() throws ObexException
		{
			try {
				socket = new Socket(InetAddress.getLoopbackAddress(), (Integer)parameter);
			} catch (IOException e) {
				throw new ObexException(ObexException.TARGET_NOT_FOUND);
			}
		}

		public void accept() throws ObexException
		{
			try {
				socket = ((ServerSocket)parameter).accept();
			} catch (IOException e) {
				throw new ObexException(ObexException.CONNECT_FAILURE);
			}
		}

		public void close() throws ObexException
		{
			try {
				socket.close();
			} catch (IOException e) {
				throw new ObexException(ObexException.DISCONNECTED);
			}
		}

		/**
		 * A read returning 0 or -1 is reported as DISCONNECTED, the same as an IOException, so a
		 * positive count is the only normal result.
		 */
		public int receive(byte[] b, int off, int len) throws ObexException
		{
			try {
				int length = socket.getInputStream().read(b, off, len);
				if (length > 0) {
					return length;
				}
			} catch (IOException e) {
			}
			throw new ObexException(ObexException.DISCONNECTED);
		}

		public int send(byte[] b, int off, int len) throws ObexException
		{
			try {
				socket.getOutputStream().write(b, off, len);
				return len;
			} catch (IOException e) {
				throw new ObexException(ObexException.DISCONNECTED);
			}
		}
	}

	@Test
	public void registeredTransportIsUsed() throws Exception
	{
		// Registers under the name "LOOP" with the key "test.loop"; the finally block deregisters
		// the same pair so other tests don't see the transport.
		ObexManager.registerServerSocket("LOOP", "test.loop", LoopbackSocket.class.getName());
		ObexManager.registerClientSocket("LOOP", "test.loop", LoopbackSocket.class.getName());
		try {
			ObexServerConnection server = ObexManager.getServer("LOOP", serverSocket);
			Future<Object> serving = background(() -> {
				server.accept();
				server.receiveRequest();
				assertEquals("loop", server.getName());
				server.sendResponse(ObexConnection.SUCCESS);
				return null;
			});
			// The int port is boxed to Integer and reaches LoopbackSocket.connect as its
			// parameter.
			ObexClientConnection client = ObexManager.getClient("LOOP", serverSocket.getLocalPort());
			client.connect();
			assertEquals(512, client.getSendMTU());
			client.setOperation(ObexConnection.PUT);
			client.setName("loop");
			client.sendRequest();
			await(serving);
		} finally {
			ObexManager.deregisterServerSocket("LOOP", "test.loop");
			ObexManager.deregisterClientSocket("LOOP", "test.loop");
		}
		// Once deregistered, the name is unknown again and both lookups throw
		// IllegalArgumentException.
		try {
			ObexManager.getClient("LOOP");
			fail();
		} catch (IllegalArgumentException expected) {
		}
		try {
			ObexManager.getServer("LOOP");
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void badRegistrationsFail() throws Exception
	{
		try {
			ObexManager.getServer("no such transport", serverSocket);
			fail();
		} catch (IllegalArgumentException expected) {
		}
		try {
			// A ServerSocket is the wrong argument for a TCP/IP client and is rejected as
			// IllegalArgumentException.
			ObexManager.getClient("TCP/IP", serverSocket);
			fail();
		} catch (IllegalArgumentException expected) {
		}
		// String does not implement the client socket interface, and the server entry names a
		// class this code does not define. Both registrations succeed, and the failure shows up as
		// INTERNAL_ERROR at lookup.
		ObexManager.registerClientSocket("BAD", "test.string", "java.lang.String");
		ObexManager.registerServerSocket("BAD", "test.missing", "test.NoSuchSocket");
		try {
			ObexManager.getClient("BAD");
			fail();
		} catch (ObexException e) {
			assertEquals(ObexException.INTERNAL_ERROR, e.getStatus());
		}
		try {
			ObexManager.getServer("BAD");
			fail();
		} catch (ObexException e) {
			assertEquals(ObexException.INTERNAL_ERROR, e.getStatus());
		} finally {
			ObexManager.deregisterClientSocket("BAD", "test.string");
			ObexManager.deregisterServerSocket("BAD", "test.missing");
		}
	}
}
