/*
 * Exercises KeepAliveLease against a real etcd, reached through the EtcdClient endpoint override
 * that is set once for the class. The plain client reads lease TTLs independently.
 */
package net.ixralia.lib.etcd;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.etcd.jetcd.options.LeaseOption;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeepAliveLeaseTest {

	static TestEtcd etcd;

	@BeforeAll
	static void startEtcd(@TempDir Path dir) throws Exception {
		etcd = new TestEtcd(dir);
		EtcdClient.endpointsForTests(List.of(etcd.url));
	}

	@AfterAll
	static void stopEtcd() throws Exception {
		EtcdClient.endpointsForTests(null);
		etcd.close();
	}

	@Test
	void keepsRenewsAndRevokesLeases() throws Exception {
		KeepAliveLease lease = new KeepAliveLease("test", 2);
		lease.newLease(false);
		long first = lease.getId();
		Thread.sleep(5000);
		// After 5 s the first lease must still be alive, so it is being renewed.
		assertTrue(ttl(first) > 0);

		lease.newLease(true);
		long second = lease.getId();
		assertNotEquals(first, second);
		// newLease(true) must revoke the old lease; etcd reports TTL -1 for a lease that is gone.
		assertEquals(-1, ttl(first));

		etcd.plain.getLeaseClient().revoke(second).get(10, SECONDS);
		// A lease revoked from outside must make await() return.
		assertTimeoutPreemptively(Duration.ofSeconds(10), lease::await);

		lease.newLease(false);
		long last = lease.getId();
		lease.revoke();
		assertEquals(-1, lease.getId());
		assertEquals(-1, ttl(last));
		// A second revoke must be a no-op that leaves the id at -1.
		lease.revoke();
		assertEquals(-1, lease.getId());
	}

	private static long ttl(long id) throws Exception {
		return etcd.plain.getLeaseClient().timeToLive(id, LeaseOption.DEFAULT).get(10, SECONDS).getTTL();
	}
}
