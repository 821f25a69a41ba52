/* Stand-in for the LIMS server API (not the real one): a stream to a file on the client. What is written is kept in the stand-in server's files (Server.files) under the file name when the stream closes. */
package com.renlavex.api.io;

import com.renlavex.host.Server;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class RemoteOutputStream implements AutoCloseable {
	private final Server server;
	private final String fileName;
	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	private boolean closed;

	public RemoteOutputStream(Server server, String fileName) {
		this.server = server;
		this.fileName = fileName;
	}

	public void write(byte[] data) {
		bytes.write(data, 0, data.length);
	}

	/** Hands the file over to the client. */
	@Override
	public void close() {
		if (!closed) {
			closed = true;
			server.files.put(fileName, bytes.toByteArray());
			server.show("file", fileName, null);
		}
	}

	/** A plain stream onto the remote one; closing it leaves the remote stream open. */
	public static OutputStream localOutputStream(RemoteOutputStream remote) {
		return new FilterOutputStream(remote.bytes) {
			@Override
			public void write(byte[] b, int off, int len) {
				remote.bytes.write(b, off, len);
			}

			@Override
			public void close() throws IOException {
				flush();
			}
		};
	}
}
