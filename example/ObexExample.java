/*
 * Runs an OBEX client and server in one process and prints the first file's contents back. The
 * main method starts the server loop on its own thread, connects the client, PUTs each named file
 * with its name, type, time and body, GETs the first file back and prints it, then sends
 * DISCONNECT. The server keeps each received body in a map keyed by name and answers GET from that
 * map. For TCP/IP both ends share a loopback socket pair; for other transports null sockets are
 * passed.
 */
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import personal.sakaki.io.ObexClientConnection;
import personal.sakaki.io.ObexConnection;
import personal.sakaki.io.ObexManager;
import personal.sakaki.io.ObexServerConnection;

/**
 * ObexManagerからサーバとクライアントを得て、ファイルをPUTし、最初のファイルをGETで取り戻す例です。
 */
public class ObexExample
{
	public static void main(String[] args) throws Exception
	{
		if (args.length < 2) {
			System.err.println("usage: java -cp target/classes example/ObexExample.java TCP/IP|IrDA file...");
			System.exit(2);
		}
		String transport = args[0];
		ServerSocket serverSocket = null;
		Socket socket = null;
		if (transport.equals("TCP/IP")) {
			// Port 0 picks a free port. The client socket can connect before the server thread
			// calls accept, because the pending connection waits in the backlog of 1.
			serverSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
			socket = new Socket(InetAddress.getLoopbackAddress(), serverSocket.getLocalPort());
		}
		ObexServerConnection server = ObexManager.getServer(transport, serverSocket);
		Thread serverThread = new Thread(() -> serve(server));
		serverThread.start();

		ObexClientConnection client = ObexManager.getClient(transport, socket);
		client.connect();
		for (int i = 1; i < args.length; i++) {
			File file = new File(args[i]);
			String type = URLConnection.guessContentTypeFromName(file.getName());
			client.setOperation(ObexConnection.PUT);
			client.setName(file.getName());
			// guessContentTypeFromName returns null for unknown extensions, so a generic type is
			// used instead.
			client.setType(type != null ? type : "application/octet-stream");
			client.setTime(file.lastModified());
			client.setBody(Files.readAllBytes(file.toPath()));
			client.sendRequest();
		}
		client.setOperation(ObexConnection.GET);
		// args[1] is the first file. Only its bare name is sent, which matches the key the server
		// stored on PUT.
		client.setName(new File(args[1]).getName());
		client.sendRequest();
		System.out.println("GET " + new File(args[1]).getName() + ":");
		System.out.write(client.getBody());
		System.out.flush();

		client.setOperation(ObexConnection.DISCONNECT);
		client.sendRequest();
		client.close();
		// Waits until the server loop has answered DISCONNECT and closed.
		serverThread.join();
	}

	/**
	 * 受信したファイルを表示して保持し、GETには保持した内容で応えます。DISCONNECTで終了します。
	 */
	private static void serve(ObexServerConnection server)
	{
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		try {
			server.accept();
			int operation;
			do {
				server.receiveRequest();
				operation = server.getOperation();
				int response = ObexConnection.SUCCESS;
				if (operation == ObexConnection.PUT) {
					System.out.println("received " + server.getName() + " (" + server.getType()
						+ ", " + new Date(server.getTime()) + ", " + server.getContentLength() + " bytes)");
					// A later PUT with the same name replaces the earlier body.
					files.put(server.getName(), server.getBody());
				} else if (operation == ObexConnection.GET) {
					byte[] body = files.get(server.getName());
					if (body != null) {
						server.setBody(body);
					} else {
						response = ObexConnection.NOT_FOUND;
					}
				}
				// Every request gets a response, DISCONNECT included, before the loop tests
				// whether to stop.
				server.sendResponse(response);
			} while (operation != ObexConnection.DISCONNECT);
			server.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
