// Stand-in for Amazon S3, which this machine cannot reach: a small in-memory object store on
// 127.0.0.1 port 80 that answers what S3Manager uses, the SDK's PUT and GET of an object, and a
// plain HTTP GET of an object granted to all users. It takes any signed request as the owner's and
// checks no signature. JDK only; start it with `java stubs/S3Server.java`.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class S3Server {

	record StoredObject(byte[] data, String contentType, boolean publicRead) {
	}

	private static final Map<String, StoredObject> objects = new ConcurrentHashMap<>();

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", S3Server::handle);
		server.start();
		System.out.println("S3 stand-in listening on http://127.0.0.1:80");
	}

	private static void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
			String path = exchange.getRequestURI().getPath().substring(1);
			// An IP address as host means path style, /bucket/key; a name is the bucket itself.
			String name = host.matches("[\\d.]+|\\[.*\\]") ? path : host + "/" + path;
			if ("PUT".equals(exchange.getRequestMethod())) {
				byte[] body = exchange.getRequestBody().readAllBytes();
				// Only the streaming marker is read here; the payload hash that Amazon S3 checks
				// against the body is ignored.
				String sha256 = exchange.getRequestHeaders().getFirst("x-amz-content-sha256");
				if (sha256 != null && sha256.startsWith("STREAMING-")) {
					body = dechunk(body);
				}
				String grantRead = exchange.getRequestHeaders().getFirst("x-amz-grant-read");
				objects.put(name, new StoredObject(body, exchange.getRequestHeaders().getFirst("Content-Type"),
						grantRead != null && grantRead.contains("AllUsers")));
				String md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(body));
				exchange.getResponseHeaders().set("ETag", "\"" + md5 + "\"");
				exchange.sendResponseHeaders(200, -1);
			} else if ("GET".equals(exchange.getRequestMethod())) {
				StoredObject object = objects.get(name);
				if (object == null) {
					// A missing key gets a bare 404 with no body, where Amazon S3 sends a
					// NoSuchKey XML error.
					exchange.sendResponseHeaders(404, -1);
				} else if (!object.publicRead() && !exchange.getRequestHeaders().containsKey("Authorization")) {
					exchange.sendResponseHeaders(403, -1);
				} else {
					if (object.contentType() != null) {
						exchange.getResponseHeaders().set("Content-Type", object.contentType());
					}
					exchange.sendResponseHeaders(200, object.data().length == 0 ? -1 : object.data().length);
					exchange.getResponseBody().write(object.data());
				}
			} else {
				// HEAD, DELETE and every other method get 405 here, while Amazon S3 serves HEAD
				// and DELETE of objects.
				exchange.sendResponseHeaders(405, -1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// aws-chunked: "<hex size>;chunk-signature=...\r\n<data>\r\n" repeated up to a chunk of size 0.
	private static byte[] dechunk(byte[] body) {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		int pos = 0;
		while (pos < body.length) {
			int end = pos;
			while (body[end] != '\r' || body[end + 1] != '\n') {
				end++;
			}
			String header = new String(body, pos, end - pos, StandardCharsets.US_ASCII);
			int size = Integer.parseInt(header.split(";")[0].trim(), 16);
			if (size == 0) {
				break;
			}
			data.write(body, end + 2, size);
			pos = end + 2 + size + 2;
		}
		return data.toByteArray();
	}
}
