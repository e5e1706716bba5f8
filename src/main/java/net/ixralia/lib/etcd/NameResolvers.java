/*
 * Registers jetcd's IP name resolver with gRPC's default registry at most once, even when several
 * threads call ensureLoaded() together.
 */
package net.ixralia.lib.etcd;

import io.etcd.jetcd.resolver.IPResolverProvider;
import io.grpc.NameResolverRegistry;

import java.util.concurrent.atomic.AtomicBoolean;

public class NameResolvers {
	private static final AtomicBoolean reg = new AtomicBoolean();

	private NameResolvers() {
	}

	public static void ensureLoaded() {
		if (reg.compareAndSet(false, true)) {
			NameResolverRegistry.getDefaultRegistry().register(new IPResolverProvider());
		}
	}
}
