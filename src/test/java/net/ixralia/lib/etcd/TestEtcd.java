package net.ixralia.lib.etcd;

import io.etcd.jetcd.Client;

import java.io.File;
import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Path;

/**
 * Runs Debian's etcd for the tests on free loopback ports with a data dir below the given
 * folder, and a plain jetcd client to it. stop() then start() keeps the ports and the data.
 */
final class TestEtcd implements AutoCloseable {

	final String url;
	final Client plain;
	private final String peerUrl;
	private final Path dataDir;
	private Process process;

	TestEtcd(Path folder) throws Exception {
		// Ports are chosen once, so after stop() and start() the same URLs still reach etcd.
		url = "http://127.0.0.1:" + freePort();
		peerUrl = "http://127.0.0.1:" + freePort();
		dataDir = folder.resolve("etcd");
		start();
		plain = Client.builder().endpoints(url).build();
	}

	void start() throws Exception {
		// A single-member cluster: --initial-cluster must name this member with its own peer URL.
		ProcessBuilder builder = new ProcessBuilder("etcd", "--name", "test", "--data-dir", dataDir.toString(),
				"--listen-client-urls", url, "--advertise-client-urls", url, "--listen-peer-urls", peerUrl,
				"--initial-advertise-peer-urls", peerUrl, "--initial-cluster", "test=" + peerUrl)
				.redirectErrorStream(true).redirectOutput(Redirect.appendTo(new File("target/etcd.log")));
		// etcd 3.4 refuses to start on arm64 without it; amd64 ignores it.
		builder.environment().put("ETCD_UNSUPPORTED_ARCH", "arm64");
		process = builder.start();
		// Polls every 100 ms and gives up after 300 tries, about 30 seconds, or as soon as the
		// process has exited.
		for (int tries = 0; !healthy(); tries++) {
			if (tries == 300 || !process.isAlive()) {
				throw new IllegalStateException("etcd did not start, see target/etcd.log");
			}
			Thread.sleep(100);
		}
	}

	void stop() throws InterruptedException {
		// Waiting for the exit frees the ports and the data dir before a later start().
		process.destroy();
		process.waitFor();
	}

	@Override
	public void close() throws InterruptedException {
		// The client is closed before etcd stops.
		plain.close();
		stop();
	}

	private boolean healthy() throws InterruptedException {
		try {
			// A refused connection while etcd starts counts as not healthy.
			return HttpClient.newHttpClient()
					.send(HttpRequest.newBuilder(URI.create(url + "/health")).build(), BodyHandlers.ofString())
					.body().contains("true");
		} catch (IOException e) {
			return false;
		}
	}

	private static int freePort() throws IOException {
		// Port 0 lets the system pick a free loopback port, which is released on return.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}
}
