/*
 * Holds one SAM server's host, port and measured priority, set through chained setters that return
 * this. Equality and hash use only host and port, so the same server with a newly measured delay
 * still matches in sets and maps.
 */
package com.renletro.reader;

import java.io.Serializable;

/**
 * A SAM server address. priority is the measured delay in ms: -1 while unknown,
 * Integer.MAX_VALUE when the server cannot be used.
 */
public class ReaderServerInfo implements Serializable {
	private String host;
	private int port;
	private int priority = -1;

	public ReaderServerInfo host(String host) {
		this.host = host;
		return this;
	}

	public ReaderServerInfo port(int port) {
		this.port = port;
		return this;
	}

	public ReaderServerInfo priority(int priority) {
		this.priority = priority;
		return this;
	}

	public String host() {
		return host;
	}

	public int port() {
		return port;
	}

	public int priority() {
		return priority;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ReaderServerInfo)) {
			return false;
		}
		ReaderServerInfo other = (ReaderServerInfo) o;
		return port == other.port && (host == null ? other.host == null : host.equals(other.host));
	}

	@Override
	public int hashCode() {
		// Example: host null and port 8080 hash to 0 * 31 + 8080 = 8080.
		return (host == null ? 0 : host.hashCode()) * 31 + port;
	}

	@Override
	public String toString() {
		return host + ":" + port;
	}
}
