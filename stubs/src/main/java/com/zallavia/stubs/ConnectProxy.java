/*
 * Stand-in for the HTTP proxy through which the service reaches outside hosts (settings
 * pc.proxyHost / pc.proxyPort), part of the Microsoft Graph and AAD/Okta sign-in stand-in
 * (GraphStandIn); not part of the service. It only tunnels: a CONNECT to one of the stand-in's host
 * names on port 443 is joined to the stand-in's HTTPS server on localhost; any other request is
 * refused with 403.
 */
package com.zallavia.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A CONNECT-only HTTP proxy on localhost.
 */
final class ConnectProxy {

	private static final Logger logger = LoggerFactory.getLogger(ConnectProxy.class);

	private static final int MAX_HEADER = 8192;

	private final ServerSocket serverSocket;

	private final Set<String> hosts;

	private final int targetPort;

	private final ExecutorService threads = Executors.newCachedThreadPool(runnable -> {
		Thread thread = new Thread(runnable, "connect-proxy");
		thread.setDaemon(true);
		return thread;
	});

	/** Listens on localhost:port (0 for any free port) and tunnels the hosts to localhost:targetPort. */
	ConnectProxy(int port, Set<String> hosts, int targetPort) throws IOException {
		this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		this.hosts = hosts;
		this.targetPort = targetPort;
		threads.execute(this::acceptLoop);
	}

	int getPort() {
		return serverSocket.getLocalPort();
	}

	void close() {
		try {
			serverSocket.close();
		} catch (IOException e) {
			logger.debug("Closing the proxy: " + e.getMessage());
		}
		threads.shutdownNow();
	}

	private void acceptLoop() {
		while (!serverSocket.isClosed()) {
			try {
				Socket client = serverSocket.accept();
				threads.execute(() -> serve(client));
			} catch (IOException e) {
				if (!serverSocket.isClosed()) {
					logger.warn("Proxy accept failed: " + e.getMessage());
				}
			}
		}
	}

	private void serve(Socket client) {
		try (Socket clientSocket = client) {
			// Only the request line is read; the other header lines, Proxy-Authorization among
			// them, are taken and ignored, so no proxy credentials are ever asked for, unlike a
			// proxy that requires them and answers 407 without them.
			String[] requestLine = readHeader(clientSocket.getInputStream()).split("\r\n", 2)[0].split(" ");
			String target = requestLine.length == 3 && "CONNECT".equals(requestLine[0])
					? requestLine[1].toLowerCase(Locale.ROOT) : "";
			int colon = target.lastIndexOf(':');
			OutputStream toClient = clientSocket.getOutputStream();
			if (colon < 0 || !hosts.contains(target.substring(0, colon)) || !target.endsWith(":443")) {
				logger.info("Proxy refused: " + String.join(" ", requestLine));
				toClient.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
						.getBytes(StandardCharsets.US_ASCII));
				return;
			}
			try (Socket server = new Socket(InetAddress.getLoopbackAddress(), targetPort)) {
				toClient.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				toClient.flush();
				threads.execute(() -> pump(clientSocket, server));
				pump(server, clientSocket);
			}
		} catch (IOException e) {
			logger.debug("Proxy connection ended: " + e.getMessage());
		}
	}

	/** The request head up to the empty line, read byte by byte so nothing after it is taken. */
	private static String readHeader(InputStream in) throws IOException {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		int matched = 0;
		int b;
		while (matched < 4 && head.size() < MAX_HEADER && (b = in.read()) != -1) {
			head.write(b);
			matched = (b == (matched % 2 == 0 ? '\r' : '\n')) ? matched + 1 : (b == '\r' ? 1 : 0);
		}
		return head.toString(StandardCharsets.ISO_8859_1);
	}

	/** Copies from one socket to the other until the end, then ends the other's output. */
	private static void pump(Socket from, Socket to) {
		byte[] buffer = new byte[16384];
		try {
			InputStream in = from.getInputStream();
			OutputStream out = to.getOutputStream();
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
				out.flush();
			}
			to.shutdownOutput();
		} catch (IOException e) {
			logger.debug("Tunnel closed: " + e.getMessage());
		}
	}
}
