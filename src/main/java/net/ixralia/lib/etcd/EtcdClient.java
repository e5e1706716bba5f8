/*
 * Lazily creates one shared jetcd client, built only after a probe read to etcd succeeds, so
 * callers of client() never see an unprobed connection. Endpoints come from a test override if
 * set, else from bootstrap configuration; with none, client() returns null. Each connection gets
 * its own small Vert.x instance, which is closed together with the client by disconnect() or a
 * failed connect. Changing the test endpoints drops the current connection so the next client()
 * call reconnects.
 */
package net.ixralia.lib.etcd;

import io.etcd.jetcd.ByteSequence;
import io.etcd.jetcd.Client;
import io.vertx.core.Context;
import io.vertx.core.Vertx;
import io.vertx.core.VertxOptions;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.ixralia.config.registry.keys.BootstrapKeys;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EtcdClient {

	private static final Logger logger = LoggerFactory.getLogger(EtcdClient.class);

	private static volatile Client client;
	private static Vertx dedicatedVertx;
	private static volatile List<String> endpointsForTests;

	private EtcdClient() {
	}

	public static Client client() {
		Client c = client;
		// The volatile field is read once into a local so the check and the return use the same
		// value; null falls through to the synchronized connect(), which can still return null.
		return c != null ? c : connect();
	}

	public static void endpointsForTests(List<String> endpoints) {
		// Passing the same endpoints keeps the live connection; any other list, including null to
		// go back to bootstrap configuration, disconnects first.
		if (Objects.equals(endpointsForTests, endpoints)) {
			return;
		}
		disconnect();
		endpointsForTests = endpoints;
	}

	private synchronized static Client connect() {
		// Rechecked under the class lock because another thread may have connected between the
		// unsynchronized read and this call.
		if (client != null) {
			return client;
		}
		List<String> endpoints = endpoints();
		if (endpoints.isEmpty()) {
			logger.debug("Bootstrap is not configured, no etcd client");
			return null;
		}
		// The probe below blocks, possibly for as long as etcd is unreachable, so it is refused on
		// an event-loop thread.
		if (isInEventLoopThread()) {
			throw new IllegalStateException("Cannot block the Vert.x event-loop thread waiting for etcd to answer");
		}
		logger.info("Loaded endpoints {}", endpoints);
		NameResolvers.ensureLoaded();
		dedicatedVertx = Vertx.vertx(new VertxOptions().setEventLoopPoolSize(2).setWorkerPoolSize(2)
				.setInternalBlockingPoolSize(2));
		Client built = Client.builder()
				.endpoints(endpoints.stream().map(String::strip).toArray(String[]::new))
				.maxInboundMessageSize(maxInboundMessageSize())
				.namespace(namespace())
				.vertx(dedicatedVertx)
				.build();
		try {
			// The probe returns only on success and throws only when interrupted; the half-built
			// client and its Vert.x are then closed so nothing leaks.
			probeUntilSuccess(built, ByteSequence.from("/bm/probe", StandardCharsets.UTF_8));
		} catch (RuntimeException e) {
			built.close();
			closeVertx();
			throw e;
		}
		client = built;
		return built;
	}

	private static List<String> endpoints() {
		if (endpointsForTests != null) {
			return endpointsForTests;
		}
		return BootstrapKeys.bootstrapConfigured() ? BootstrapKeys.ETCD_ENDPOINTS.effectiveDefault() : List.of();
	}

	private static int maxInboundMessageSize() {
		// The configured value is a Long but the builder takes an int, so it is capped: for
		// example 3000000000 becomes 2147483647.
		return (int) Math.min(BootstrapKeys.ETCD_MAX_INBOUND_MESSAGE_SIZE.<Long>effectiveDefault(),
				Integer.MAX_VALUE);
	}

	@SuppressWarnings("deprecation")
	private static boolean isInEventLoopThread() {
		return Context.isOnEventLoopThread();
	}

	private static ByteSequence namespace() {
		String installationId = BootstrapKeys.INSTALLATION_ID.effectiveDefault();
		// A blank installation id means no key prefix; otherwise keys such as the probe key are
		// prefixed with "/v5/<id>/".
		return installationId.isBlank() ? ByteSequence.EMPTY
				: ByteSequence.from("/v5/" + installationId + "/", StandardCharsets.UTF_8);
	}

	private static void probeUntilSuccess(Client c, ByteSequence key) {
		for (;;) {
			try {
				// Each attempt waits at most 5 seconds; a timeout retries at once since that wait
				// already passed, while a failed call sleeps 5 seconds first.
				c.getKVClient().get(key).get(5, TimeUnit.SECONDS);
				logger.info("Etcd connection established");
				return;
			} catch (TimeoutException t) {
				logger.warn("Etcd unreachable, trying again");
			} catch (ExecutionException ex) {
				logger.warn("Etcd unreachable ({}), trying again", ex.getMessage());
				sleep();
			} catch (InterruptedException inte) {
				Thread.currentThread().interrupt();
				throw new IllegalStateException("Interrupted while waiting for etcd");
			}
		}
	}

	private static void sleep() {
		try {
			Thread.sleep(5000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException("Interrupted while waiting for etcd");
		}
	}

	/**
	 * Shares the class lock with connect(), so it cannot close a client that is still being built;
	 * calling it with no connection only closes any leftover Vert.x.
	 */
	public synchronized static void disconnect() {
		if (client != null) {
			client.close();
			client = null;
		}
		closeVertx();
	}

	private static void closeVertx() {
		if (dedicatedVertx != null) {
			dedicatedVertx.close();
			dedicatedVertx = null;
		}
	}
}
