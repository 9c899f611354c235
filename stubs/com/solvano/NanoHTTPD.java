// Stand-in for NanoHTTPD 1.x, which no registry serves: only the members that JHTTPServer and its
// servers call, written from those calls. The JDK's HttpServer does the HTTP work.
package com.solvano;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class NanoHTTPD {

	public NanoHTTPD(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public Response serve(String uri, String method, Properties header, Properties parms, Properties files) {
		return new Response("404 Not Found", "text/plain", "NOT FOUND");
	}

	private void handle(HttpExchange ex) throws IOException {
		String method = ex.getRequestMethod();
		Response r;
		try {
			Properties header = new Properties(), parms = new Properties(), files = new Properties();
			ex.getRequestHeaders().forEach((k, v) -> header.put(k.toLowerCase(), v.get(0)));
			String type = header.getProperty("content-type", "");
			if (type.startsWith("multipart/form-data")) {
				decodeMultipart(type.substring(type.indexOf("boundary=") + 9), ex.getRequestBody().readAllBytes(), parms, files);
			}
			r = serve(ex.getRequestURI().getPath(), method, header, parms, files);
		} catch (Exception e) {
			e.printStackTrace();
			r = null;
		}
		if (r == null) {
			r = new Response("500 Internal Server Error", "text/plain", "SERVER INTERNAL ERROR");
		}
		ex.getResponseHeaders().set("Content-Type", r.mimeType);
		r.header.forEach((k, v) -> ex.getResponseHeaders().set((String) k, (String) v));
		String length = r.header.getProperty("Content-Length");
		if (length == null) {
			byte[] all = r.data.readAllBytes();
			r.data = new ByteArrayInputStream(all);
			length = all.length + "";
		}
		long left = Long.parseLong(length);
		boolean head = method.equals("HEAD");
		ex.sendResponseHeaders(Integer.parseInt(r.status.substring(0, 3)), head || left == 0 ? -1 : left);
		OutputStream out = ex.getResponseBody();
		byte[] b = new byte[8192];
		for (int n; !head && left > 0 && (n = r.data.read(b, 0, (int) Math.min(b.length, left))) > 0; left -= n) {
			out.write(b, 0, n);
		}
		r.data.close();
		ex.close();
	}

	// Each file field goes to a temporary file: files maps the field to its path, parms to the original name.
	private static void decodeMultipart(String boundary, byte[] body, Properties parms, Properties files) throws IOException {
		for (String part : ("\r\n" + new String(body, ISO_8859_1)).split("\r\n--" + Pattern.quote(boundary))) {
			int split = part.indexOf("\r\n\r\n");
			if (split < 0) {
				continue;
			}
			String head = part.substring(0, split);
			String value = part.substring(split + 4);
			String name = attribute(head, "name"), filename = attribute(head, "filename");
			if (filename == null) {
				parms.put(name, value);
			} else {
				File tmp = File.createTempFile("NanoHTTPD-", "");
				try (FileOutputStream fos = new FileOutputStream(tmp)) {
					fos.write(value.getBytes(ISO_8859_1));
				}
				files.put(name, tmp.getPath());
				parms.put(name, filename);
			}
		}
	}

	private static String attribute(String head, String key) {
		Matcher m = Pattern.compile(" " + key + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}

	public static class Response {
		String status, mimeType;
		InputStream data;
		Properties header = new Properties();

		public Response(String status, String mimeType, InputStream data) {
			this.status = status;
			this.mimeType = mimeType;
			this.data = data;
		}

		public Response(String status, String mimeType, String txt) {
			this(status, mimeType, new ByteArrayInputStream(txt.getBytes(UTF_8)));
		}

		public void addHeader(String name, String value) {
			header.put(name, value);
		}
	}
}
