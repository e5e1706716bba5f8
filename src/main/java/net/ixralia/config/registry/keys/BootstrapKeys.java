package net.ixralia.config.registry.keys;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.function.Function;

/**
 * Keys of the installation's bootstrap configuration: a Java properties file at the path in the
 * system property ixralia.bootstrap, by default /etc/ixralia/bootstrap.properties.
 */
public enum BootstrapKeys {

	/** Endpoint URLs separated by commas, split as they are. */
	ETCD_ENDPOINTS("etcd.endpoints", "http://localhost:2379", value -> List.of(value.split(","))),
	/** Bytes, a long; gRPC's own default. */
	ETCD_MAX_INBOUND_MESSAGE_SIZE("etcd.max-inbound-message-size", "4194304", Long::valueOf),
	/** Empty means no key prefix. */
	INSTALLATION_ID("installation.id", "", value -> value);

	private final String property;
	private final String builtInDefault;
	/**
	 * The parser's result is the T that effectiveDefault returns through an unchecked cast, so
	 * asking for the wrong type fails only where the caller uses the value.
	 */
	private final Function<String, ?> parser;

	BootstrapKeys(String property, String builtInDefault, Function<String, ?> parser) {
		this.property = property;
		this.builtInDefault = builtInDefault;
		this.parser = parser;
	}

	/**
	 * True when the file exists, even if it holds none of these keys.
	 */
	public static boolean bootstrapConfigured() {
		return Files.exists(bootstrapFile());
	}

	/**
	 * The value from the bootstrap file when the file exists and holds the property, else the
	 * built-in default. The file is read on each call, so a file written or removed later is seen.
	 */
	@SuppressWarnings("unchecked")
	public <T> T effectiveDefault() {
		Properties properties = new Properties();
		Path file = bootstrapFile();
		if (Files.exists(file)) {
			try (Reader reader = Files.newBufferedReader(file)) {
				properties.load(reader);
			} catch (IOException e) {
				throw new UncheckedIOException("Cannot read the bootstrap file " + file, e);
			}
		}
		// A value that does not parse fails here on every call; for example, "4MB" makes
		// Long.valueOf throw NumberFormatException.
		return (T) parser.apply(properties.getProperty(property, builtInDefault));
	}

	private static Path bootstrapFile() {
		// Read on each call, so setting or clearing the system property takes effect at once.
		return Path.of(System.getProperty("ixralia.bootstrap", "/etc/ixralia/bootstrap.properties"));
	}
}
