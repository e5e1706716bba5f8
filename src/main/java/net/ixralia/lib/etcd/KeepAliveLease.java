/*
 * Holds an etcd lease with a fixed ttl and keeps it alive through a keep-alive stream from
 * EtcdClient's shared client. When that stream errors or completes, a latch opens so a thread
 * blocked in await() learns the lease may be gone. newLease() swaps in a fresh lease and stream,
 * then either revokes the old lease or just stops renewing it. revoke() drops the current lease.
 */
package net.ixralia.lib.etcd;

import io.etcd.jetcd.lease.LeaseKeepAliveResponse;
import io.etcd.jetcd.support.CloseableClient;
import io.grpc.stub.StreamObserver;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeepAliveLease {

	protected String name;
	private long ttl;
	/**
	 * -1 means no lease is held; revoke() resets it to that.
	 */
	private AtomicLong leaseId = new AtomicLong(-1);
	protected CountDownLatch leaseLostLatch;
	private AtomicReference<CloseableClient> leaseHandle = new AtomicReference<>(null);

	private static final Logger logger = LoggerFactory.getLogger(KeepAliveLease.class);

	public KeepAliveLease(String name, long ttl) {
		this.name = name;
		this.ttl = ttl;
	}

	public long getId() {
		return leaseId.get();
	}

	/**
	 * newLease() must succeed first; before that the latch is null.
	 */
	public void await() throws InterruptedException {
		leaseLostLatch.await();
	}

	public void newLease(boolean revokePrevious) throws InterruptedException, ExecutionException, TimeoutException {
		// A fresh latch for each lease, counted down only by the end of that lease's own stream.
		final CountDownLatch latch = new CountDownLatch(1);
		// If the grant fails or exceeds 10 seconds, the exception is thrown before any field
		// changes, so the previous lease and latch stay in place.
		final long previousLeaseId = leaseId.getAndSet(EtcdClient.client().getLeaseClient()
				.grant(ttl).get(10, TimeUnit.SECONDS).getID());
		leaseLostLatch = latch;
		logger.info("Granted lease 0x{} for \"{}\"", Long.toHexString(leaseId.get()), name);
		// The new keep-alive stream is registered before the old one is closed, so renewal of some
		// lease never stops during the swap.
		final CloseableClient previousHandle = leaseHandle.getAndSet(EtcdClient.client().getLeaseClient()
				.keepAlive(leaseId.get(), new StreamObserver<LeaseKeepAliveResponse>() {
					@Override
					public void onNext(LeaseKeepAliveResponse value) {
						// No-op
					}

					@Override
					public void onError(Throwable t) {
						logger.warn("Keep-alive error for \"{}\": {}", name, t.getMessage());
						latch.countDown();
					}

					@Override
					public void onCompleted() {
						logger.warn("Keep-alive completed for \"{}\"", name);
						latch.countDown();
					}
				}));
		if (revokePrevious) {
			revoke(previousLeaseId, previousHandle);
		} else {
			// Not revoked, the old lease is no longer kept alive and lapses after its ttl.
			revoke(-1, previousHandle);
		}
	}

	public void revoke() {
		// Both fields are cleared atomically, so a second call finds -1 and null and does nothing.
		revoke(leaseId.getAndSet(-1), leaseHandle.getAndSet(null));
	}

	private void revoke(long id, CloseableClient handle) {
		if (handle != null) {
			handle.close();
		}
		// The revoke waits at most 1 second, and failures are only logged; an unrevoked lease
		// expires once its ttl passes without renewal.
		if (id != -1) {
			try {
				EtcdClient.client().getLeaseClient().revoke(id).get(1, TimeUnit.SECONDS);
				logger.debug("Revoked lease 0x{}", Long.toHexString(id));
			} catch (Exception ex) {
				logger.debug("Could not revoke lease 0x{}: {}", Long.toHexString(id), ex.getMessage());
			}
		}
	}
}
