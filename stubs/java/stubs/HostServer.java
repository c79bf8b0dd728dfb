package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

/**
 * Stand-in for the servers the app talks to on port 80, which the hosts file (stubs/hosts)
 * points at 127.0.0.1:
 * - the config/report server (dev.hotspot.example, dev2.hotspot.example): a page request
 *   (/tallalio/...php?p=...) gets the answer of a data file (stubs/config.properties) as a
 *   Base64 query string, the app's own format; a report (/tallalio/.../rl.php) is kept in reports;
 * - the licence server (license.example, /android/...): it always refuses a serial code;
 * - any other request (the internet check to www.google.com) gets an empty 200 answer.
 * It is not the real server: it hands out the steps of its data file and keeps no accounts.
 */
public final class HostServer extends Thread {
	public final List<String> reports = new ArrayList<>();
	public final List<String> pageRequests = new ArrayList<>();
	private final ServerSocket serverSocket;
	private volatile File dataFile;

	public HostServer(File dataFile) throws Exception {
		this.dataFile = dataFile;
		serverSocket = new ServerSocket();
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new java.net.InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80));
		setDaemon(true);
		start();
	}

	public void setDataFile(File dataFile) {
		this.dataFile = dataFile;
	}

	public void close() throws Exception {
		serverSocket.close();
	}

	public void run() {
		while (!serverSocket.isClosed()) {
			try (Socket socket = serverSocket.accept()) {
				String path = readRequestPath(socket.getInputStream());
				String body = answer(path);
				String response = "HTTP/1.0 200 OK\r\nContent-Length: " + body.length() + "\r\n\r\n" + body;
				OutputStream out = socket.getOutputStream();
				out.write(response.getBytes("ISO-8859-1"));
				out.flush();
			} catch (Exception e) {
			}
		}
	}

	private static String readRequestPath(InputStream in) throws Exception {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) >= 0) {
			head.write(c);
			String text = head.toString("ISO-8859-1");
			if (text.endsWith("\r\n\r\n")) {
				break;
			}
		}
		String[] firstLine = head.toString("ISO-8859-1").split("\r\n")[0].split(" ");
		return firstLine.length > 1 ? firstLine[1] : "";
	}

	private String answer(String path) throws Exception {
		if (path.startsWith("/android/")) {
			return "N" + Base64.getEncoder().encodeToString("refused".getBytes());
		}
		if (!path.startsWith("/tallalio/")) {
			return "";
		}
		if (path.contains("/rl.")) {
			synchronized (reports) {
				reports.add(URLDecoder.decode(path.substring(path.indexOf("&l=") + 3), "utf-8"));
			}
			return "";
		}
		if (!path.contains("?p=")) {
			return "";
		}
		synchronized (pageRequests) {
			pageRequests.add(path);
		}
		Properties data = new Properties();
		try (InputStream in = new FileInputStream(dataFile)) {
			data.load(new java.io.InputStreamReader(in, "UTF-8"));
		}
		StringBuilder query = new StringBuilder();
		for (String key : data.stringPropertyNames()) {
			query.append(query.length() == 0 ? "" : "&").append(key).append('=')
					.append(URLEncoder.encode(data.getProperty(key), "utf-8"));
		}
		return Base64.getEncoder().encodeToString(query.toString().getBytes("UTF-8"));
	}
}
