/*
 * Runs a PUT and then a GET over the IrDA transport from ObexManager; the server thread keeps the
 * uploaded body and returns it on the following GET. It also checks the transport's argument and
 * connect errors.
 */
package personal.sakaki.io;

import static org.junit.Assert.*;

import java.util.concurrent.Future;

import org.junit.Test;

/**
 * IrDAトランスポート（テストではstubs/の代替ライブラリ）のテストです。
 */
public class ObexInfraredTest extends ObexTestBase
{
	@Test
	public void putAndGetOverIrda() throws Exception
	{
		byte[] data = pattern(5000);
		ObexServerConnection server = ObexManager.getServer("IrDA");
		Future<Object> serving = background(() -> {
			server.accept();
			server.receiveRequest();
			byte[] kept = server.getBody();
			server.sendResponse(ObexConnection.SUCCESS);
			server.receiveRequest();
			// The body kept from the PUT is sent back, so the GET must return exactly the 5000
			// bytes uploaded.
			server.setBody(kept);
			server.sendResponse(ObexConnection.SUCCESS);
			server.close();
			return null;
		});
		ObexClientConnection client = ObexManager.getClient("IrDA");
		client.connect();
		client.setOperation(ObexConnection.PUT);
		client.setName("ir.bin");
		client.setBody(data);
		client.sendRequest();
		client.setOperation(ObexConnection.GET);
		client.setName("ir.bin");
		client.sendRequest();
		assertArrayEquals(data, client.getBody());
		client.close();
		await(serving);
	}

	@Test
	public void irdaErrors() throws Exception
	{
		// An extra port argument is rejected with IllegalArgumentException, and connect fails with
		// TARGET_NOT_FOUND because this test starts no IrDA server.
		try {
			ObexManager.getClient("IrDA", "COM1");
			fail();
		} catch (IllegalArgumentException expected) {
		}
		ObexClientConnection client = ObexManager.getClient("IrDA");
		try {
			client.connect();
			fail();
		} catch (ObexException e) {
			assertEquals(ObexException.TARGET_NOT_FOUND, e.getStatus());
		}
		client.close();
	}
}
