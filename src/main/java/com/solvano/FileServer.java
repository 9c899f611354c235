/*
 * Routes each request of a small file server rooted at one folder. POST /upload and /upload-random
 * save the multipart field named file through the superclass helpers and answer with the stored
 * name, and / returns a plain usage line. /download/NAME sends a whole file, and any other path is
 * streamed with the request headers.
 */
package com.solvano;

import java.io.IOException;
import java.util.Properties;

/**
 * Serves one folder through JHTTPServer's helpers: java com.solvano.FileServer PORT FOLDER
 */
public class FileServer extends JHTTPServer {

	private final String folder;

	public FileServer(int port, String folder) throws IOException {
		super(port);
		this.folder = folder;
	}

	@Override
	public Response serve(String uri, String method, Properties header, Properties parms, Properties files) {
		if (method.equals("POST") && uri.equals("/upload")) {
			return saved(saveFileOnServerWithOriginalName(files, parms, "file", folder));
		}
		if (method.equals("POST") && uri.equals("/upload-random")) {
			return saved(saveFileOnServerWithRandomName(files, parms, "file", folder));
		}
		if (uri.equals("/")) {
			return new Response("200 OK", autoContentType(uri), "GET /NAME, /download/NAME; POST /upload, /upload-random\n");
		}
		if (uri.startsWith("/download/")) {
			// Cutting only "/download" keeps the slash, so "/download/b.png" with folder d reads
			// d/b.png.
			return sendCompleteFile(folder + uri.substring("/download".length()));
		}
		return streamFile(folder + uri, method, header);
	}

	private Response saved(String name) {
		return name == null ? null : new Response("200 OK", "text/plain", name);
	}

	public static void main(String[] args) throws IOException {
		new FileServer(Integer.parseInt(args[0]), args[1]);
	}
}
