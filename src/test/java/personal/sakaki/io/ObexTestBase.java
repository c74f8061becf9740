/*
 * Supplies the loopback harness the OBEX tests share: a fresh ServerSocket per test, helper
 * threads, and raw packet I/O. exchange starts a library server through serve, connects a library
 * client and runs the two jobs on different threads. Raw tests instead pair one library side with
 * sendRaw, receiveRaw and connectRaw on a plain socket. Every wait on the other side goes through
 * await, which bounds it at 20 seconds and rethrows the other thread's failure.
 */
package personal.sakaki.io;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;

/**
 * ループバックのTCP/IP上でOBEXサーバとクライアントを組み合わせるテストの土台です。
 */
abstract class ObexTestBase
{
	/** サーバ側スレッドで行う処理 */
	interface ServerJob
	{
		void run(ObexServerConnection server) throws Exception;
	}

	/** クライアント側で行う処理 */
	interface ClientJob
	{
		void run(ObexClientConnection client) throws Exception;
	}

	ServerSocket serverSocket;

	@Before
	public void openServerSocket() throws IOException
	{
		// Port 0 picks a free port, read back through getLocalPort; the socket is bound to the
		// loopback address only.
		serverSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
	}

	@After
	public void closeServerSocket() throws IOException
	{
		serverSocket.close();
	}

	/** デーモンスレッドで処理を実行します。 */
	static Future<Object> background(java.util.concurrent.Callable<Object> job)
	{
		FutureTask<Object> task = new FutureTask<Object>(job);
		Thread thread = new Thread(task);
		// Daemon threads keep a peer stuck in a blocking read from holding the JVM open after a
		// failed test.
		thread.setDaemon(true);
		thread.start();
		return task;
	}

	/** TCP/IPのOBEXサーバを起動し、accept後にjobを実行します。 */
	Future<Object> serve(ServerJob job) throws ObexException
	{
		// The server object is created on the calling thread; only accept and the job run in the
		// background.
		final ObexServerConnection server = ObexManager.getServer("TCP/IP", serverSocket);
		return background(() -> {
			server.accept();
			job.run(server);
			return null;
		});
	}

	Socket loopback() throws IOException
	{
		Socket socket = new Socket(InetAddress.getLoopbackAddress(), serverSocket.getLocalPort());
		// A 20-second read timeout makes raw reads on this socket fail instead of hanging if the
		// library never answers.
		socket.setSoTimeout(20000);
		return socket;
	}

	ObexClientConnection client() throws IOException
	{
		return ObexManager.getClient("TCP/IP", loopback());
	}

	/** 相手側の処理の終了を待ち、そこで投げられた例外を再送出します。 */
	static void await(Future<Object> future) throws Exception
	{
		try {
			// A TimeoutException after 20 seconds propagates as is; an ExecutionException is
			// unwrapped so the peer's AssertionError or exception surfaces with its own type.
			future.get(20, TimeUnit.SECONDS);
		} catch (ExecutionException e) {
			if (e.getCause() instanceof Error) {
				throw (Error)e.getCause();
			}
			// A Callable can only throw an Exception or an Error, so this cast holds after the
			// Error check.
			throw (Exception)e.getCause();
		}
	}

	/** サーバを起動し、接続したクライアントでjobを実行して、両方の終了を待ちます。 */
	void exchange(ServerJob serverJob, ClientJob clientJob) throws Exception
	{
		Future<Object> server = serve(serverJob);
		ObexClientConnection client = client();
		try {
			client.connect();
			clientJob.run(client);
		} catch (Exception | AssertionError e) {
			// If the server thread has already finished, await rethrows its exception, if any, in
			// place of the client's; otherwise the client's error is thrown.
			if (server.isDone()) {
				await(server);
			}
			throw e;
		}
		await(server);
	}

	static byte[] pattern(int length)
	{
		byte[] data = new byte[length];
		for (int i = 0; i < length; i++) {
			// The i/251 term shifts the sequence by one every 251 bytes, so it does not repeat
			// every 256; e.g. i = 300 gives 2100 + 1 = 2101, stored as 53.
			data[i] = (byte)(i * 7 + i / 251);
		}
		return data;
	}

	/** パケット長を埋めて生のOBEXパケットを送信します。 */
	static void sendRaw(Socket socket, int... bytes) throws IOException
	{
		byte[] packet = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			packet[i] = (byte)bytes[i];
		}
		// Bytes 1-2 are overwritten with the big-endian total length, which includes the 3 header
		// bytes; e.g. 7 bytes give 0x00, 0x07. At least 3 values must be passed.
		packet[1] = (byte)(packet.length >>> 8);
		packet[2] = (byte)packet.length;
		socket.getOutputStream().write(packet);
	}

	static void sendRaw(Socket socket, byte[] head, byte[] tail) throws IOException
	{
		byte[] packet = new byte[head.length + tail.length];
		System.arraycopy(head, 0, packet, 0, head.length);
		System.arraycopy(tail, 0, packet, head.length, tail.length);
		packet[1] = (byte)(packet.length >>> 8);
		packet[2] = (byte)packet.length;
		socket.getOutputStream().write(packet);
	}

	static byte[] receiveRaw(Socket socket) throws IOException
	{
		DataInputStream in = new DataInputStream(socket.getInputStream());
		byte[] head = new byte[3];
		in.readFully(head);
		// The declared length counts the 3 header bytes already read, so only the remainder is
		// read after them.
		byte[] packet = new byte[((head[1] & 0xff) << 8) + (head[2] & 0xff)];
		System.arraycopy(head, 0, packet, 0, 3);
		in.readFully(packet, 3, packet.length - 3);
		return packet;
	}

	/** 生のクライアントとしてCONNECTし、成功応答を確かめます。 */
	static Socket connectRaw(Socket socket) throws IOException
	{
		// A seven-byte CONNECT; any reply whose first byte is not 0xa0 aborts with IOException.
		// The same socket is returned for use in try-with-resources.
		sendRaw(socket, 0x80, 0, 0, 0x10, 0, 0x08, 0x00);
		if ((receiveRaw(socket)[0] & 0xff) != 0xa0) {
			throw new IOException("CONNECTが受け付けられませんでした。");
		}
		return socket;
	}
}
