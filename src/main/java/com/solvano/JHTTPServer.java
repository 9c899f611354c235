/*
 * Serves local files over HTTP on top of NanoHTTPD and stores uploaded files in a target
 * directory. Both file-serving methods choose the content type from the URI with autoContentType.
 * streamFile handles HEAD and a single byte range, building a 200, 206, 404 or 416 response. The
 * two save methods copy an uploaded file to abspath, either under the client's file name or under
 * a timestamp-based name, and then delete the source.
 */
package com.solvano;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Properties;

public class JHTTPServer extends NanoHTTPD {

	public JHTTPServer(int port) throws IOException {
		super(port);
		System.out.println(
				"\nRunning! Point your browsers to http://localhost:" + port + "/ \n");
	}

	/**
	 * Tests substrings anywhere in the URI in this order, so the first match wins; for images the
	 * subtype is the text after the last dot, e.g. "/a/pic.jpeg" gives "image/jpeg".
	 */
	public String autoContentType(String uri) {
		if (uri.equals("/")) {
			return "text/plain";
		}
		if (uri.contains(".jpg") || uri.contains(".jpeg") || uri.contains(".png")) {
			return "image/" + uri.substring(uri.lastIndexOf(".") + 1);
		}
		if (uri.contains(".mp3") || uri.contains(".MP3")) {
			return "audio/mp3";
		}
		if (uri.contains(".mp4") || uri.contains(".MP4")) {
			return "video/mp4";
		}
		if (uri.contains(".html")) {
			return "text/html";
		}
		return "text/plain";
	}

	/**
	 * The URI is used directly as a file path; the method returns null if opening the file or
	 * parsing the range throws.
	 */
	public Response streamFile(String uri, String method, Properties header) {
		File f = new File(uri);
		System.out.println("in stream file");
		String contentType = autoContentType(uri);

		if (f.exists()) {
			// HEAD gets only headers, the file length and type, with an empty body.
			if (method.equals("HEAD")) {
				System.out.println("in if");
				Response response = new Response("200 OK", contentType, "");
				response.addHeader("Content-Length", f.length() + "");
				response.addHeader("Content-Type", contentType);
				return response;
			}
			// Looks the header up under the lowercase key "range", so a match depends on header
			// names being stored that way.
			String rangeHeader = (String) header.get("range");
			System.out.println(rangeHeader);
			try {
				if (rangeHeader == null) {
					System.out.println("in if");
					FileInputStream fileInputStream = new FileInputStream(f);
					Response res = new Response("200 OK", contentType, fileInputStream);
					res.addHeader("Content-Length", f.length() + "");
					return res;

				} else {
					System.out.println("in else");
					// Strips the "bytes=" prefix, so "bytes=100-199" leaves "100-199"; only one
					// range is read.
					String rangeValue = rangeHeader.trim().substring("bytes=".length());
					System.out.println(rangeValue);
					long fileLength = f.length();
					long end, start;

					if (rangeValue.startsWith("-")) {
						// suffix range: the last N bytes of the file
						end = fileLength - 1;
						// For "-500" on a 2000-byte file, start is 1500 and end is 1999.
						start = fileLength - Long.parseLong(rangeValue.substring("-".length()));
					} else {
						// "100-" splits into a single element, so end defaults to the last byte;
						// "100-199" gives start 100 and end 199.
						String[] range = rangeValue.split("-");
						start = Long.parseLong(range[0]);
						end = range.length > 1 ? Long.parseLong(range[1]) : fileLength - 1;
					}

					// Clamps an oversized end, so "0-9999" on a 2000-byte file becomes 0-1999.
					if (end > fileLength - 1) {
						end = fileLength - 1;
					}

					// A start past the end, e.g. "3000-" on a 2000-byte file (start 3000, end
					// 1999), falls through to 416.
					if (start <= end) {
						long contentLength = end - start + 1;
						FileInputStream fileInputStream = new FileInputStream(f);
						fileInputStream.skip(start);
						// stops after end: only Content-Length bytes are sent
						InputStream part = new FilterInputStream(fileInputStream) {
							// Counts the bytes still allowed; each read is capped to this count,
							// so for 100-199 the body ends after 100 bytes.
							long left = contentLength;

							@Override
							public int read(byte[] b, int off, int len) throws IOException {
								int r = left > 0 ? in.read(b, off, (int) Math.min(len, left)) : -1;
								left -= r;
								return r;
							}
						};

						Response response = new Response("206 Partial Content", contentType, part);
						response.addHeader("Content-Length", contentLength + "");
						System.out.println("");
						// Produces, for example, "bytes 100-199/2000".
						response.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + fileLength);
						response.addHeader("Content-Type", contentType);

						return response;
					} else {
						return new Response("416 Requested Range Not Satisfiable", "text/html", "helo");
					}

				}

			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}

		} else {
			System.out.println("**** " + uri + "  File Missing ****(404 NOT FOUND)  ");
			return new Response("404 Not Found", "text/plain", "NOT FOUND");
		}
	}

	/**
	 * Sends the whole file with its length, with no HEAD or range handling; returns 404 if the
	 * file is missing and null on an exception.
	 */
	public Response sendCompleteFile(String uri) {

		File f = new File(uri);
		String contentType = autoContentType(uri);
		try {
			if (f.exists()) {
				FileInputStream fis = new FileInputStream(uri);
				Response res = new Response("200 OK", contentType, fis);
				res.addHeader("Content-Length", f.length() + "");
				return res;

			} else {

				System.out.println("**** " + uri + "  File Missing ****(404 NOT FOUND)  ");
				return new Response("404 Not Found", "text/plain", "NOT FOUND");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}

	}

	
	/**
	 * This method will save the uploaded file on the server with its original name
	 * 
	 * @return File Name, or null on failure
	 */
	public String saveFileOnServerWithOriginalName(Properties files, Properties parms, String name, String abspath) {
		// Both lookups use the same field name: one gives the path of the stored upload that is
		// read below, the other gives the name it is written under.
		String filePath = files.getProperty(name);
		String filename = parms.getProperty(name);

		try {
			// Keeps only the last path segment, so "dir/a.txt" is saved as "a.txt".
			filename = new File(filename).getName();
			File file = new File(filePath);
			FileInputStream fis = new FileInputStream(file);
			FileOutputStream fos = new FileOutputStream(abspath + File.separator + filename);

			byte[] b = new byte[10000];
			int r;
			int count = 0;
			// Copies in 10000-byte chunks until the count equals the source length.
			while (count != file.length()) {
				r = fis.read(b, 0, b.length);
				count += r;
				fos.write(b, 0, r);
			}

			System.out.println("file uploaded successfully");
			fos.close();
			fis.close();
			// The source is deleted only after both streams are closed.
			file.delete();

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return filename;

	}

	/**
	 * This method will save the uploaded file on the server with new name
	 * 
	 * @return File Name, or null on failure
	 */
	public String saveFileOnServerWithRandomName(Properties files, Properties parms, String name, String abspath) {
		String filePath = files.getProperty(name);
		String filename = parms.getProperty(name);
		System.out.println(filePath);
		System.out.println(filename);
		// The new name is the current time in milliseconds plus the original extension, so
		// "clip.mp4" becomes that timestamp followed by ".mp4"; a name with no dot gets no
		// extension.
		int dot = filename.lastIndexOf(".");
		String newFileName = new Date().getTime() + (dot < 0 ? "" : filename.substring(dot));

		try {
			File file = new File(filePath);
			FileInputStream fis = new FileInputStream(file);
			FileOutputStream fos = new FileOutputStream(abspath + File.separator + newFileName);

			byte[] b = new byte[10000];
			int r;
			int count = 0;
			while (count != file.length()) {
				r = fis.read(b, 0, b.length);
				count += r;
				fos.write(b, 0, r);
			}

			System.out.println("file uploaded successfully");
			fos.close();
			fis.close();
			file.delete();

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		// Returns the generated name because the caller cannot otherwise know where the file was
		// stored.
		return newFileName;

	}
}
