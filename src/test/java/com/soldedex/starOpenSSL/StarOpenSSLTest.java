/*
 * Tests the client against a real openssl s_server started once for the class. Setup puts a
 * self-signed certificate and its key in one temp file, picks a free port, and starts the server
 * in -rev mode, where it asks for a client certificate. Setup then waits for the server's ACCEPT
 * line. The tests register keys, then connect, write, read and close.
 */
package com.soldedex.starOpenSSL;

import static org.junit.Assert.*;

import java.io.*;
import java.net.ServerSocket;
import org.junit.*;

public class StarOpenSSLTest {
	static String key;
	static Process server;
	static int port;

	@BeforeClass
	public static void startServer() throws Exception {
		key = File.createTempFile("key", ".pem").getPath();
		new ProcessBuilder("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-subj", "/CN=localhost", "-keyout", key, "-out", key).start().waitFor();
		// Binding to port 0 gets a free port, which is released before the server binds to it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		server = new ProcessBuilder("openssl", "s_server", "-rev", "-accept", "" + port, "-cert", key, "-key", key, "-Verify", "1", "-CAfile", key).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
		// Reads the server output until ACCEPT, so tests connect only once the server listens; a
		// null line at server exit also ends the loop.
		for (String line = ""; line != null && !line.equals("ACCEPT"); line = out.readLine());
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
		new File(key).delete();
	}

	@Test
	public void registerKey() {
		assertTrue(StarOpenSSL.ClientRegistSecretKey(key));
		assertFalse(StarOpenSSL.ClientRegistSecretKey(key + ".missing"));
		assertThrows(IllegalStateException.class, () -> StarOpenSSL.ClientRegistSecretKey(""));
	}

	@Test(timeout = 9000)
	public void connectWriteReadClose() {
		int handle = StarOpenSSL.ClientInit("localhost", port, key);
		assertEquals(0, StarOpenSSL.ReadClientSocket(handle, 100, 200).getLen());
		OpenSSLDate data = new OpenSSLDate();
		data.setSocket_data("hello\n".getBytes());
		data.setLen(6);
		assertEquals(6, StarOpenSSL.WriteClientSocket(handle, data));
		// The -rev server sends each line back reversed.
		assertEquals("olleh\n", new String(StarOpenSSL.ReadClientSocket(handle, 100).getSocket_data()));
		assertTrue(StarOpenSSL.ClientUnInit(handle));
		assertFalse(StarOpenSSL.ClientUnInit(handle));
	}

	@Test(expected = IllegalStateException.class)
	public void connectWhereNothingListensThrows() {
		StarOpenSSL.ClientInit("127.0.0.1", 1, key);
	}
}
