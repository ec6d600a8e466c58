/*
 * Read-side interface extending C_2 and ReadableByteChannel. It reads primitives, byte arrays,
 * strings in a given charset and h_2 values of a given byte count. Several methods, including
 * readShort, readLong, readFully, skip and the count-based h_2 read, declare EOFException for
 * input that ends early.
 */
package okio;

import java.io.EOFException;
import java.io.InputStream;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;

public interface g_2 extends C_2, ReadableByteChannel {
	boolean G();

	e getBuffer();

	g_2 S();

	h_2 D(final long byteCount) throws EOFException;

	byte readByte();

	InputStream V();

	byte[] u(final long byteCount);

	long J() throws EOFException;

	void B(final long byteCount);

	boolean o(final long offset, final h_2 byteString);

	long U() throws EOFException;

	void skip(final long l) throws EOFException;

	int read(byte[] sink);

	int readInt();

	byte[] F();

	boolean a(final long byteCount);

	String M(final Charset charset);

	String s() throws EOFException;

	String l(long readUtf8Count) throws EOFException;

	h_2 O() throws EOFException;

	short readShort() throws EOFException;

	int W(final s_2 options);

	/**
	 * Declares EOFException, so callers must handle input shorter than byteCount.
	 */
	void i(e sink, long byteCount) throws EOFException;

	void readFully(byte[] sink) throws EOFException;

	long readLong() throws EOFException;
}
