// Stand-in for the MrPopo conventions service, which can't be had here.
// Run: java stubs/MrPopoServer.java PORT REPOSITORY
// REPOSITORY is a local clone standing in for the GitHub remote. For GET /?remote=..&&reference=..&&commit=ID
// it answers {files: [...]} with each text file in the tree of commit ID that has a line ending in a space
// or a tab, the one convention checked here. A missing or unknown commit gets an error status.
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class MrPopoServer {

	public static void main(String[] args) throws Exception {
		final String repository = args[1];
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> answer(exchange, repository));
		server.start();
	}

	static void answer(HttpExchange exchange, String repository) throws java.io.IOException {
		String commit = null;
		String query = exchange.getRequestURI().getQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			if (pair.startsWith("commit=")) {
				commit = pair.substring("commit=".length());
			}
		}
		int status = 400;
		StringBuilder body = new StringBuilder("{files: [");
		if (commit != null && commit.matches("[0-9a-f]{4,40}")) {
			Process git = new ProcessBuilder("git", "-C", repository, "grep", "-lzI", "-E", "[[:blank:]]$", commit)
					.redirectError(ProcessBuilder.Redirect.INHERIT).start();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			InputStream in = git.getInputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			int code;
			try {
				code = git.waitFor();
			} catch (InterruptedException e) {
				throw new java.io.IOException(e);
			}
			// git grep exits 0 with matches, 1 with none, and higher when the commit is unknown.
			status = code <= 1 ? 200 : 404;
			String separator = "";
			for (String line : code == 0 ? out.toString("UTF-8").split("\0") : new String[0]) {
				String path = line.substring(commit.length() + 1);
				body.append(separator).append('"').append(path.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
				separator = ", ";
			}
		}
		byte[] bytes = body.append("]}\n").toString().getBytes("UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream os = exchange.getResponseBody();
		os.write(bytes);
		os.close();
	}
}
