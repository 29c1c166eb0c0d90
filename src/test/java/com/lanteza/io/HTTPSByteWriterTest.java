package com.lanteza.io;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HTTPSByteWriterTest
{
	private SSLServerSocket server;
	private ServerSocket front;
	private HTTPSByteWriter writer;

	// a TLS server behind a relay that hands each piece of the server's bytes on in two halves,
	// so that a TLS record reaches the writer in two reads
	@Before
	public void startServer() throws Exception
	{
		File dir = Files.createTempDirectory("https").toFile();
		File keystore = new File(dir, "ks.p12");
		Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair", "-alias", "t",
			"-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12", "-keystore", keystore.getPath(),
			"-storepass", "secret", "-keypass", "secret").redirectErrorStream(true).start();
		keytool.getInputStream().readAllBytes();
		assertEquals(0, keytool.waitFor());
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) { ks.load(in, "secret".toCharArray()); }
		keystore.delete();
		dir.delete();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "secret".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		server = (SSLServerSocket)context.getServerSocketFactory().createServerSocket(0);
		front = new ServerSocket(0);
		start(() -> {
			Socket client = front.accept();
			Socket back = new Socket("127.0.0.1", server.getLocalPort());
			start(() -> pump(client.getInputStream(), back.getOutputStream(), false));
			pump(back.getInputStream(), client.getOutputStream(), true);
		});
		writer = new HTTPSByteWriter("127.0.0.1", front.getLocalPort(), true);
		writer.setSslProtocol("TLS");		// the writer's own protocol name is hidden
		writer.setTrustAllCertificates(true);
		writer.setReadWriteTimeout(10000);
	}

	@After
	public void stopServer() throws Exception
	{
		writer.close();
		front.close();
		server.close();
	}

	// the server takes the request and writes each part as a record of its own
	private void answer(String... parts)
	{
		start(() -> {
			Socket socket = server.accept();
			socket.getInputStream().read();
			for (String part : parts)
			{
				socket.getOutputStream().write(part.getBytes());
				socket.getOutputStream().flush();
				Thread.sleep(800);
			}
			Thread.sleep(5000);
			socket.close();
		});
	}

	private static void pump(InputStream in, OutputStream out, boolean split) throws Exception
	{
		byte[] buf = new byte[65536];
		for (int n; (n = in.read(buf)) > 0;)
		{
			int half = split ? n / 2 : n;
			out.write(buf, 0, half);
			out.flush();
			if (half < n)
			{
				Thread.sleep(300);
				out.write(buf, half, n - half);
				out.flush();
			}
		}
	}

	interface Job { void run() throws Exception; }

	private static void start(Job job)
	{
		Thread thread = new Thread(() -> { try { job.run(); } catch (Exception e) { } });
		thread.setDaemon(true);
		thread.start();
	}

	// a record that reaches the writer in two reads is unwrapped once its second part is in
	@Test(timeout = 20000)
	public void answerInOneRecordReadInTwoParts() throws Exception
	{
		answer("HTTP/1.1 200 OK\r\n\r\n");
		writer.connect();
		HTTPByteWriter.SendResult result = writer.sendRequest("GET / HTTP/1.1\r\n\r\n".getBytes(), false);
		assertNotNull(result);
		assertEquals("HTTP/1.1 200 OK\r\n\r\n", new String(result.buffer, 0, (int)result.headerLength));
	}

	// an answer that comes in several records is put together byte for byte
	@Test(timeout = 20000)
	public void answerInSeveralRecords() throws Exception
	{
		answer("HTTP/1.1 200 OK\r\n", "\r", "\n");
		writer.connect();
		HTTPByteWriter.SendResult result = writer.sendRequest("GET / HTTP/1.1\r\n\r\n".getBytes(), false);
		assertNotNull(result);
		assertEquals("HTTP/1.1 200 OK\r\n\r\n", new String(result.buffer, 0, (int)result.headerLength));
	}
}
