/*
 * Stand-in for the remote hosts of the app's tracks (remote audio files, the podcast feed, the live stream
 * and its SHOUTcast status page), which cannot be reached here. Serves, from one folder of audio files:
 *   /audio/<name>  the folder's files
 *   /feed.xml      an RSS podcast feed with one item per file, each enclosure pointing back at /audio/<name>
 *   /live          an endless live stream sending the folder's files in a loop, paced at their byte rate
 *   /7.html        the SHOUTcast status line: listeners, status, peak, max, unique, bitrate, song title
 * and 404 for anything else.
 * Run: java stubs/stubserver/StubServer.java <port> <audio folder> [max listeners] [bitrate]
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubServer {

	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final File folder;
	private final int maxListeners;
	private final int bitrate;

	private int listeners;
	private int peakListeners;
	private final Set<String> uniqueListeners = new HashSet<>();
	private volatile String songTitle = "";

	private StubServer(int port, File folder, int maxListeners, int bitrate) throws IOException {
		this.folder = folder;
		this.maxListeners = maxListeners;
		this.bitrate = bitrate;
		File[] files = audioFiles();
		if (files.length > 0) {
			songTitle = titleOf(files[0]);
		}
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
	}

	public static StubServer start(int port, File audioFolder) throws IOException {
		return start(port, audioFolder, 32, 128);
	}

	public static StubServer start(int port, File audioFolder, int maxListeners, int bitrate) throws IOException {
		return new StubServer(port, audioFolder, maxListeners, bitrate);
	}

	/** The port it listens on (useful when started on port 0). */
	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.err.println("usage: java stubs/stubserver/StubServer.java <port> <audio folder> [max listeners] [bitrate]");
			System.exit(2);
		}
		StubServer stub = start(Integer.parseInt(args[0]), new File(args[1]),
				args.length > 2 ? Integer.parseInt(args[2]) : 32, args.length > 3 ? Integer.parseInt(args[3]) : 128);
		System.out.println("StubServer on http://localhost:" + stub.port() + "/ serving " + args[1]);
	}

	private File[] audioFiles() {
		File[] files = folder.listFiles(File::isFile);
		if (files == null) {
			return new File[0];
		}
		Arrays.sort(files);
		return files;
	}

	private static String titleOf(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	private static String contentType(String name) {
		String lower = name.toLowerCase(Locale.ROOT);
		if (lower.endsWith(".wav")) return "audio/wav";
		if (lower.endsWith(".mp3")) return "audio/mpeg";
		if (lower.endsWith(".ogg")) return "audio/ogg";
		if (lower.endsWith(".m4a")) return "audio/mp4";
		return "application/octet-stream";
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if (path.startsWith("/audio/")) {
				File file = new File(folder, path.substring("/audio/".length()));
				if (!path.contains("..") && file.isFile()) {
					send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
					return;
				}
			} else if (path.equals("/feed.xml")) {
				send(exchange, 200, "application/rss+xml; charset=utf-8", feed(exchange).getBytes(StandardCharsets.UTF_8));
				return;
			} else if (path.equals("/7.html")) {
				send(exchange, 200, "text/html", status().getBytes(StandardCharsets.UTF_8));
				return;
			} else if (path.equals("/live")) {
				live(exchange);
				return;
			}
			send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
		} finally {
			exchange.close();
		}
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		boolean head = "HEAD".equals(exchange.getRequestMethod());
		exchange.sendResponseHeaders(code, head ? -1 : body.length);
		if (!head) {
			exchange.getResponseBody().write(body);
		}
	}

	private String feed(HttpExchange exchange) {
		String host = exchange.getRequestHeaders().getFirst("Host");
		String base = "http://" + (host != null ? host : "localhost:" + port());
		SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
		rfc822.setTimeZone(TimeZone.getTimeZone("UTC"));
		StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">\n<channel>\n"
				+ "<title>Stub Remix Podcast</title>\n<link>" + base + "/</link>\n"
				+ "<description>Episodes served from " + escape(folder.getName()) + "</description>\n"
				+ "<itunes:author>StubServer</itunes:author>\n<category>Music</category>\n");
		for (File file : audioFiles()) {
			String name = escape(file.getName());
			rss.append("<item>\n<title>").append(escape(titleOf(file))).append("</title>\n")
					.append("<description>Episode ").append(name).append("</description>\n")
					.append("<pubDate>").append(rfc822.format(new Date(file.lastModified()))).append("</pubDate>\n")
					.append("<enclosure url=\"").append(base).append("/audio/").append(name)
					.append("\" length=\"").append(file.length()).append("\" type=\"")
					.append(contentType(file.getName())).append("\"/>\n</item>\n");
		}
		return rss.append("</channel>\n</rss>\n").toString();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private synchronized String status() {
		// The second value, the stream status, is fixed at 1 in this stub, unlike a SHOUTcast
		// server, which reports 0 while no source is connected.
		return "<html><body>" + listeners + ",1," + peakListeners + "," + maxListeners + ","
				+ uniqueListeners.size() + "," + bitrate + "," + songTitle + "</body></html>";
	}

	private void live(HttpExchange exchange) throws IOException {
		synchronized (this) {
			listeners++;
			peakListeners = Math.max(peakListeners, listeners);
			uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
		}
		try {
			File[] files = audioFiles();
			exchange.getResponseHeaders().set("Content-Type", files.length > 0 ? contentType(files[0].getName()) : "audio/mpeg");
			exchange.getResponseHeaders().set("icy-name", "Stub live stream");
			exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
			// This stub sends no in-stream title metadata even when a client asks with the
			// Icy-MetaData: 1 header, unlike a SHOUTcast server, which then adds an icy-metaint
			// header and inserts titles into the stream at that interval.
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			while (files.length > 0 && !Thread.currentThread().isInterrupted()) {
				for (File file : files) {
					songTitle = titleOf(file);
					byte[] data = Files.readAllBytes(file.toPath());
					int bytesPerSecond = byteRate(data);
					int chunk = Math.max(1, bytesPerSecond / 10);
					for (int offset = 0; offset < data.length; offset += chunk) {
						out.write(data, offset, Math.min(chunk, data.length - offset));
						out.flush();
						Thread.sleep(100);
					}
				}
			}
		} catch (IOException | InterruptedException closed) {
			// the listener went away or the server stopped
		} finally {
			synchronized (this) {
				listeners--;
			}
		}
	}

	/** Bytes per second of a WAV file (from its header), else the bitrate given at start. */
	private int byteRate(byte[] data) {
		if (data.length > 44 && data[0] == 'R' && data[1] == 'I' && data[2] == 'F' && data[3] == 'F') {
			return (data[28] & 0xff) | (data[29] & 0xff) << 8 | (data[30] & 0xff) << 16 | (data[31] & 0xff) << 24;
		}
		return bitrate * 1000 / 8;
	}
}
