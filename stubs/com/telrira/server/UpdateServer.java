/*
 * Stand-in for the game's update server, on this machine.
 * A POST of project, channel, version, code answers {"message","url","version","update"};
 * a GET of the build's path answers the build's bytes.
 * Start by hand: java com.telrira.server.UpdateServer PORT LATEST_VERSION BUILD_FILE
 */
package com.telrira.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class UpdateServer {
	private final HttpServer server;
	private final String latest;
	private final File build;

	public UpdateServer(int port, String latest, File build) throws IOException {
		this.latest = latest;
		this.build = build;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		if (ex.getRequestMethod().equals("POST")) {
			String version = null;
			String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			for (String pair : form.split("&")) {
				String[] kv = pair.split("=", 2);
				if (kv.length == 2 && URLDecoder.decode(kv[0], "UTF-8").equals("version")) {
					version = URLDecoder.decode(kv[1], "UTF-8");
				}
			}
			String url = "http://" + ex.getRequestHeaders().getFirst("Host") + "/" + build.getName();
			String json = String.format("{\"message\":\"%s\",\"url\":\"%s\",\"version\":\"%s\",\"update\":%b}",
					"正在下载 " + latest + " ", url, latest, !latest.equals(version));
			send(ex, 200, json.getBytes(StandardCharsets.UTF_8));
		} else if (ex.getRequestURI().getPath().equals("/" + build.getName()) && build.isFile()) {
			send(ex, 200, Files.readAllBytes(build.toPath()));
		} else {
			send(ex, 404, new byte[0]);
		}
	}

	private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		new UpdateServer(Integer.parseInt(args[0]), args[1], new File(args[2]));
		System.out.println("update server on 127.0.0.1:" + args[0]);
	}
}
