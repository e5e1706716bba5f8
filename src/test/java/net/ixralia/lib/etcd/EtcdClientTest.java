/*
 * Tests EtcdClient's static, cached client against a real etcd that TestEtcd starts once for the
 * class. Each test reaches etcd either through a bootstrap properties file named by the system
 * property ixralia.bootstrap or through the endpointsForTests override. The after-each hook clears
 * both, and also drops the cached client, so no test sees another's client. TestEtcd's own plain
 * client reads keys directly, so the tests can check what EtcdClient actually wrote.
 */
package net.ixralia.lib.etcd;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.etcd.jetcd.ByteSequence;
import io.etcd.jetcd.Client;
import io.etcd.jetcd.KeyValue;
import io.vertx.core.Vertx;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EtcdClientTest {

	@TempDir
	static Path dir;
	static TestEtcd etcd;

	@BeforeAll
	static void startEtcd() throws Exception {
		etcd = new TestEtcd(dir);
	}

	@AfterAll
	static void stopEtcd() throws Exception {
		etcd.close();
	}

	@AfterEach
	void disconnect() {
		EtcdClient.disconnect();
		EtcdClient.endpointsForTests(null);
		System.clearProperty("ixralia.bootstrap");
	}

	@Test
	void clientFromBootstrapFile() throws Exception {
		// The second endpoint keeps a leading space, because BootstrapKeys splits on commas
		// without trimming. The size is above the int range, and BootstrapKeys parses it as a
		// long; the client must still connect.
		bootstrap("etcd.endpoints=" + etcd.url + ", " + etcd.url + "\ninstallation.id=site1\n"
				+ "etcd.max-inbound-message-size=3000000000\n");
		EtcdClient.endpointsForTests(null);
		Client client = EtcdClient.client();
		put(client, "job", "prefixed");
		// With installation.id=site1, key "job" is expected under /v5/site1/ when read by the
		// unprefixed client.
		assertEquals("prefixed", get(etcd.plain, "/v5/site1/job"));
		assertSame(client, EtcdClient.client());

		EtcdClient.disconnect();
		// Without installation.id the built-in default is empty, so the key must be stored
		// unprefixed.
		bootstrap("etcd.endpoints=" + etcd.url + "\n");
		put(EtcdClient.client(), "job", "plain");
		assertEquals("plain", get(etcd.plain, "job"));

		EtcdClient.disconnect();
		System.setProperty("ixralia.bootstrap", dir.resolve("missing.properties").toString());
		// When the bootstrap file is missing, client() is expected to return null rather than
		// throw.
		assertNull(EtcdClient.client());
	}

	@Test
	void endpointsForTestsAndDisconnect() throws Exception {
		EtcdClient.endpointsForTests(List.of(etcd.url));
		Client first = EtcdClient.client();
		// An equal list in a new object must still return the cached client; only a different list
		// of endpoints may replace it.
		EtcdClient.endpointsForTests(new ArrayList<>(List.of(etcd.url)));
		assertSame(first, EtcdClient.client());

		EtcdClient.endpointsForTests(List.of(etcd.url, etcd.url));
		Client second = EtcdClient.client();
		assertNotSame(first, second);
		assertWorks(second);

		EtcdClient.disconnect();
		Client third = EtcdClient.client();
		assertNotSame(second, third);
		assertWorks(third);
	}

	@Test
	void waitsForEtcd() throws Exception {
		EtcdClient.endpointsForTests(List.of(etcd.url));
		Vertx vertx = Vertx.vertx();
		CompletableFuture<Object> onEventLoop = new CompletableFuture<>();
		// On a Vert.x event loop client() must fail with IllegalStateException instead of blocking
		// the loop; the exception is passed back through the future.
		vertx.runOnContext(v -> {
			try {
				onEventLoop.complete(EtcdClient.client());
			} catch (RuntimeException e) {
				onEventLoop.complete(e);
			}
		});
		assertInstanceOf(IllegalStateException.class, onEventLoop.get(10, SECONDS));
		vertx.close();

		etcd.stop();
		ExecutorService interrupted = Executors.newSingleThreadExecutor();
		Future<Client> interruptedCall = interrupted.submit(EtcdClient::client);
		// Gives the call time to start waiting on the stopped etcd before shutdownNow interrupts
		// it; the interrupt must surface as IllegalStateException.
		Thread.sleep(1000);
		interrupted.shutdownNow();
		ExecutionException thrown = assertThrows(ExecutionException.class, () -> interruptedCall.get(10, SECONDS));
		assertInstanceOf(IllegalStateException.class, thrown.getCause());

		ExecutorService waiting = Executors.newSingleThreadExecutor();
		Future<Client> call = waiting.submit(EtcdClient::client);
		// After 7 s with etcd down the call must still be blocked, not failed; it has to finish
		// once etcd restarts.
		Thread.sleep(7000);
		assertFalse(call.isDone());
		etcd.start();
		assertWorks(call.get(60, SECONDS));
		waiting.shutdown();
	}

	private static void bootstrap(String properties) throws Exception {
		Path file = Files.writeString(dir.resolve("bootstrap.properties"), properties);
		System.setProperty("ixralia.bootstrap", file.toString());
	}

	private static void assertWorks(Client client) throws Exception {
		// A fresh nanoTime value keeps a value left by an earlier write from passing the check.
		String value = Long.toString(System.nanoTime());
		put(client, "works", value);
		assertEquals(value, get(client, "works"));
	}

	private static void put(Client client, String key, String value) throws Exception {
		client.getKVClient().put(bytes(key), bytes(value)).get(10, SECONDS);
	}

	private static String get(Client client, String key) throws Exception {
		List<KeyValue> kvs = client.getKVClient().get(bytes(key)).get(10, SECONDS).getKvs();
		// Returns null for an absent key, so a wrong prefix shows as a null mismatch.
		return kvs.isEmpty() ? null : kvs.get(0).getValue().toString(UTF_8);
	}

	private static ByteSequence bytes(String s) {
		return ByteSequence.from(s, UTF_8);
	}
}
