/*
 * Starts one FileServer on a free port over a temporary folder holding a ten-byte b.png, then
 * drives it over HTTP with HttpURLConnection. The tests cover range and HEAD requests, whole-file
 * downloads, multipart uploads under both naming modes, and direct calls to the saving and
 * content-type helpers. The static server, port and bytes are set once in start and shared by
 * every test.
 */
package com.solvano;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Properties;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileServerTest {

	/**
	 * As a class rule the folder exists before start runs and is deleted after the last test.
	 */
	@ClassRule
	public static TemporaryFolder dir = new TemporaryFolder();
	static FileServer server;
	static int port;
	/**
	 * Byte i is the digit i, so each expected range reads as its own offsets.
	 */
	static byte[] bytes = "0123456789".getBytes();

	@BeforeClass
	public static void start() throws IOException {
		Files.write(new File(dir.getRoot(), "b.png").toPath(), bytes);
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		server = new FileServer(port, dir.getRoot().getPath());
	}

	static HttpURLConnection open(String method, String path, String range) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
		c.setRequestMethod(method);
		if (range != null) {
			c.setRequestProperty("Range", "bytes=" + range);
		}
		return c;
	}

	static String get(String path, String range) throws IOException {
		// HttpURLConnection throws IOException from getInputStream on 4xx and 5xx statuses, so the
		// error cases check getResponseCode instead.
		return new String(open("GET", path, range).getInputStream().readAllBytes());
	}

	@Test
	public void streamsRangesHeadAndErrors() throws IOException {
		HttpURLConnection c = open("GET", "/b.png", "2-4");
		assertEquals(206, c.getResponseCode());
		// Ranges are inclusive: 2-4 covers three bytes out of the file's 10.
		assertEquals("bytes 2-4/10", c.getHeaderField("Content-Range"));
		assertEquals("234", get("/b.png", "2-4"));
		// A suffix range -3 asks for the last three bytes, offsets 7 to 9.
		assertEquals("789", get("/b.png", "-3"));
		assertEquals("0123456789", get("/b.png", null));
		assertEquals("10", open("HEAD", "/b.png", null).getHeaderField("Content-Length"));
		// Start 10 lies past the last index 9, so the range cannot be satisfied.
		assertEquals(416, open("GET", "/b.png", "10-").getResponseCode());
		assertEquals(404, open("GET", "/missing.txt", null).getResponseCode());
	}

	@Test
	public void downloadsWholeFile() throws IOException {
		HttpURLConnection c = open("GET", "/download/b.png", null);
		assertEquals("image/png", c.getContentType());
		assertArrayEquals(bytes, c.getInputStream().readAllBytes());
		assertEquals(404, open("GET", "/download/missing.png", null).getResponseCode());
	}

	static String upload(String path, String filename, byte[] data) throws IOException {
		HttpURLConnection c = open("POST", path, null);
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
		try (OutputStream o = c.getOutputStream()) {
			o.write(("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + filename + "\"\r\n\r\n").getBytes());
			o.write(data);
			o.write("\r\n--XyZ--\r\n".getBytes());
		}
		return new String(c.getInputStream().readAllBytes());
	}

	@Test
	public void savesUploadUnderOriginalAndNewName() throws IOException {
		for (String path : new String[] { "/upload", "/upload-random" }) {
			// The directory in photos/up.jpg is dropped from the original name, while a random
			// name is digits that keep the .jpg extension.
			String name = upload(path, "photos/up.jpg", bytes);
			assertTrue(name, path.equals("/upload") ? name.equals("up.jpg") : name.matches("\\d+\\.jpg"));
			assertArrayEquals(bytes, Files.readAllBytes(new File(dir.getRoot(), name).toPath()));
		}
		String name = upload("/upload-random", "empty", new byte[0]);
		assertTrue(name, name.matches("\\d+") && new File(dir.getRoot(), name).length() == 0);
		Properties files = new Properties();
		// The same Properties serve as files and parms, so b.png is both the source and its
		// original name; the target folder does not exist, which must give null.
		files.put("file", dir.getRoot() + "/b.png");
		assertNull(server.saveFileOnServerWithOriginalName(files, files, "file", dir.getRoot() + "/missing"));
	}

	@Test
	public void guessesContentType() {
		assertEquals("text/plain", server.autoContentType("/"));
		// The uppercase MP3 still matches, so the extension check ignores case.
		assertEquals("audio/mp3", server.autoContentType("/s.MP3"));
		assertEquals("video/mp4", server.autoContentType("/v.mp4"));
		assertEquals("text/html", server.autoContentType("/i.html"));
		assertEquals("text/plain", server.autoContentType("/r.txt"));
	}
}
