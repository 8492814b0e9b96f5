package com.ixderix.rf.collect.export.results;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes writes and flushes on, but only flushes on close, so a ZIP can be finished without
 * closing the response stream beneath it.
 */
final class NonClosingOutputStream extends FilterOutputStream {

	private NonClosingOutputStream(OutputStream out) {
		super(out);
	}

	static OutputStream to(OutputStream out) {
		return new NonClosingOutputStream(out);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		this.out.write(b, off, len);
	}

	@Override
	public void close() throws IOException {
		this.out.flush();
	}
}
