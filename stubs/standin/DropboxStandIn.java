// Stand-in for the Dropbox API, which can't be reached here: a small HTTP server on 127.0.0.1 that
// serves the routes the connector calls over a local folder, the account's root, for one access token.
package standin;

import com.fasterxml.jackson.core.json.JsonWriteFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

public class DropboxStandIn implements AutoCloseable {

	private static final ObjectMapper JSON = new ObjectMapper();
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'")
			.withZone(ZoneOffset.UTC);
	private static volatile int port;

	private final Path root;
	private final String token;
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final HttpServer server;

	/**
	 * Starts serving the folder root, and points every https connection of this JVM at it.
	 */
	public DropboxStandIn(Path root, String token) throws IOException {
		this.root = root.toAbsolutePath();
		this.token = token;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/2/files/", this::handle);
		server.setExecutor(executor);
		server.start();
		redirect(server.getAddress().getPort());
	}

	private static synchronized void redirect(int newPort) {
		if (port == 0) {
			URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
				@Override
				protected URLConnection openConnection(URL url) throws IOException {
					return openConnection(url, Proxy.NO_PROXY);
				}

				@Override
				protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
					return new URL("http", "127.0.0.1", port, url.getFile()).openConnection(Proxy.NO_PROXY);
				}
			});
		}
		port = newPort;
	}

	@Override
	public void close() {
		server.stop(0);
		executor.shutdownNow();
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				// Dropbox error bodies also carry an error_summary string next to the error union;
				// this stub sends only the union, both here and in the 409 reply.
				reply(exchange, 401, JSON.createObjectNode().set("error", tag("invalid_access_token")));
				return;
			}
			String header = exchange.getRequestHeaders().getFirst("Dropbox-API-Arg");
			byte[] body = exchange.getRequestBody().readAllBytes();
			JsonNode arg = header != null ? JSON.readTree(header) : JSON.readTree(body);
			Path path = resolve(arg.path("path"));
			ObjectNode result = JSON.createObjectNode();
			switch (exchange.getRequestURI().getPath().substring("/2/files/".length())) {
			case "copy_v2":
				Path from = existing(resolve(arg.get("from_path")), "from_lookup");
				Path to = free(resolve(arg.get("to_path")), error("to", conflict()));
				Files.createDirectories(to.getParent());
				result.set("metadata", metadata(Files.copy(from, to)));
				break;
			case "delete_v2":
				result.set("metadata", metadata(existing(path, "path_lookup")));
				try (Stream<Path> items = Files.walk(path)) {
					for (Path item : items.sorted(Comparator.reverseOrder()).toList()) {
						Files.delete(item);
					}
				}
				break;
			case "search":
				String query = arg.get("query").asText().toLowerCase();
				ArrayNode matches = result.putArray("matches");
				try (Stream<Path> items = Files.walk(existing(path, "path"))) {
					for (Path item : items.skip(1).sorted().toList()) {
						if (item.getFileName().toString().toLowerCase().contains(query)) {
							matches.addObject().<ObjectNode>set("match_type", tag("filename")).set("metadata", metadata(item));
						}
					}
				}
				result.put("more", false).put("start", matches.size());
				break;
			case "upload":
				// The stub ignores the upload's mode and autorename arguments and answers a
				// conflict whenever the path exists, unlike Dropbox, which overwrites when mode is
				// overwrite and renames when autorename is set.
				free(path, tag("path").<ObjectNode>set("reason", conflict()).put("upload_session_id", ""));
				Files.createDirectories(path.getParent());
				result = metadata(Files.write(path, body));
				break;
			case "download":
				result = metadata(existing(path, "path"));
				exchange.getResponseHeaders().add("Dropbox-API-Result",
						JSON.writer().with(JsonWriteFeature.ESCAPE_NON_ASCII).writeValueAsString(result));
				byte[] content = Files.readAllBytes(path);
				exchange.sendResponseHeaders(200, content.length == 0 ? -1 : content.length);
				exchange.getResponseBody().write(content);
				return;
			case "get_metadata":
				result = metadata(existing(path, "path"));
				break;
			case "list_folder":
				ArrayNode entries = result.putArray("entries");
				try (Stream<Path> items = Files.list(existing(path, "path"))) {
					for (Path item : items.sorted().toList()) {
						entries.add(metadata(item));
					}
				}
				// The cursor is a fixed-form string and has_more is always false, unlike Dropbox,
				// whose cursors are opaque and which may split a large folder over several pages.
				result.put("cursor", "list:" + arg.get("path").asText()).put("has_more", false);
				break;
			case "create_folder_v2":
				free(path, error("path", conflict()));
				result.set("metadata", metadata(Files.createDirectories(path)));
				break;
			default:
				reply(exchange, 404, tag("unknown_route"));
				return;
			}
			reply(exchange, 200, result);
		} catch (RouteError e) {
			reply(exchange, 409, JSON.createObjectNode().set("error", e.error));
		} finally {
			exchange.close();
		}
	}

	private Path resolve(JsonNode path) {
		return root.resolve(StringUtils.strip(path.asText(), "/"));
	}

	private static Path existing(Path path, String lookupTag) {
		if (!Files.exists(path)) {
			throw new RouteError(error(lookupTag, tag("not_found")));
		}
		return path;
	}

	private static Path free(Path path, ObjectNode error) {
		if (Files.exists(path)) {
			throw new RouteError(error);
		}
		return path;
	}

	private ObjectNode metadata(Path item) throws IOException {
		String display = "/" + root.relativize(item).toString();
		boolean folder = Files.isDirectory(item);
		ObjectNode metadata = tag(folder ? "folder" : "file").put("name", item.getFileName().toString())
				.put("id", "id:" + Integer.toHexString(display.toLowerCase().hashCode()));
		if (!folder) {
			FileTime modified = Files.getLastModifiedTime(item);
			String date = DATE.format(modified.toInstant());
			metadata.put("client_modified", date).put("server_modified", date)
					.put("rev", String.format("%016x", modified.toMillis())).put("size", Files.size(item));
		}
		return metadata.put("path_lower", display.toLowerCase()).put("path_display", display);
	}

	private static ObjectNode tag(String tag) {
		return JSON.createObjectNode().put(".tag", tag);
	}

	private static ObjectNode error(String tag, ObjectNode reason) {
		return tag(tag).set(tag, reason);
	}

	private static ObjectNode conflict() {
		return error("conflict", tag("file"));
	}

	private static void reply(HttpExchange exchange, int status, JsonNode json) throws IOException {
		byte[] bytes = JSON.writeValueAsBytes(json);
		exchange.getResponseHeaders().add("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
	}

	/**
	 * A route's error, answered with 409 and the error in the route's own union.
	 */
	private static class RouteError extends RuntimeException {

		private final ObjectNode error;

		RouteError(ObjectNode error) {
			this.error = error;
		}
	}
}
