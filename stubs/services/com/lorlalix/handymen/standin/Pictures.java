package com.lorlalix.handymen.standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stand-in for the S3 bucket lorlalix.handymen and for the Graph picture of the sign-in stand-in.
 * PUT /lorlalix.handymen/<folder>/<name> keeps the body; GET serves it (404 when absent).
 * GET /<id>/picture answers a small square PNG drawn for that id: a coloured ground with a head.
 */
public class Pictures implements HttpHandler {

	static final String BUCKET = "/lorlalix.handymen/";

	final Map<String, byte[]> files = new HashMap<String, byte[]>();
	final Map<String, String> types = new HashMap<String, String>();

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		if (path.startsWith(BUCKET) && path.length() > BUCKET.length()) {
			String key = path.substring(BUCKET.length());
			if (method.equals("PUT")) {
				byte[] body = readAll(exchange.getRequestBody());
				String type = exchange.getRequestHeaders().getFirst("Content-Type");
				synchronized (this) {
					files.put(key, body);
					types.put(key, type != null ? type : type(key));
				}
				// S3 also sends an ETag header with a successful PUT; this answers 200 with no
				// headers and no body.
				exchange.sendResponseHeaders(200, -1);
				exchange.close();
				return;
			}
			if (method.equals("GET")) {
				byte[] file;
				String type;
				synchronized (this) {
					file = files.get(key);
					type = types.get(key);
				}
				if (file != null) {
					send(exchange, type, file);
					return;
				}
			}
		} else if (method.equals("GET") && path.matches("/[^/]+/picture")) {
			// The Graph picture edge by default answers with a redirect to the image; this sends a
			// PNG itself with status 200.
			send(exchange, "image/png", picture(path.substring(1, path.indexOf('/', 1))));
			return;
		}
		// Any other method, such as HEAD or DELETE, and a missing key get a bare 404 here; S3
		// supports those methods and answers a missing key with an XML NoSuchKey error body.
		exchange.sendResponseHeaders(404, -1);
		exchange.close();
	}

	/** What was uploaded as <folder>/<name> (e.g. "profile_pictures/263771234567.png"); null when nothing was. */
	public synchronized byte[] get(String key) {
		return files.get(key);
	}

	static String type(String key) {
		String name = key.toLowerCase();
		if (name.endsWith(".png")) {
			return "image/png";
		}
		if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
			return "image/jpeg";
		}
		return "application/octet-stream";
	}

	static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toByteArray();
	}

	/** A 100 x 100 RGB PNG: a ground coloured after the id, with a light head and shoulders. */
	static byte[] picture(String id) throws IOException {
		int size = 100;
		int hash = id.hashCode();
		int[] ground = { 64 + (hash & 0x7f), 64 + ((hash >> 8) & 0x7f), 64 + ((hash >> 16) & 0x7f) };
		ByteArrayOutputStream pixels = new ByteArrayOutputStream();
		for (int y = 0; y < size; y++) {
			pixels.write(0);
			for (int x = 0; x < size; x++) {
				int hx = x - 50, hy = y - 40, sx = x - 50, sy = y - 100;
				boolean figure = hx * hx + hy * hy < 18 * 18 || sx * sx + sy * sy < 35 * 35;
				for (int c = 0; c < 3; c++) {
					pixels.write(figure ? 235 : ground[c]);
				}
			}
		}
		ByteArrayOutputStream image = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(image);
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream h = new DataOutputStream(header);
		h.writeInt(size);
		h.writeInt(size);
		h.write(new byte[] { 8, 2, 0, 0, 0 });
		chunk(out, "IHDR", header.toByteArray());
		ByteArrayOutputStream compressed = new ByteArrayOutputStream();
		DeflaterOutputStream deflater = new DeflaterOutputStream(compressed);
		deflater.write(pixels.toByteArray());
		deflater.close();
		chunk(out, "IDAT", compressed.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return image.toByteArray();
	}

	static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
		out.writeInt(data.length);
		byte[] name = type.getBytes("US-ASCII");
		out.write(name);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(name);
		crc.update(data);
		out.writeInt((int) crc.getValue());
	}
}
