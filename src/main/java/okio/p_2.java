/*
 * Static helpers that return an A_2 or C_2 for files, streams and sockets, an f or g_2 for an
 * existing A_2 or C_2, and a boolean test on an AssertionError. Every method only forwards its
 * arguments to q_2 or r_2, adding no logic of its own.
 */
package okio;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public abstract class p_2 {
	
	public static final A_2 a(File file) throws FileNotFoundException {
		return q_2.b(file);
	}

	public static final A_2 b() {
		return r_2.a();
	}

	/**
	 * The append flag is passed to q_2.d unchanged.
	 */
	public static final A_2 f(File file, boolean append) throws FileNotFoundException {
		return q_2.d(file, append);
	}

	public static final f c(A_2 sink) {
		return r_2.b(sink);
	}

	public static final g_2 d(C_2 source) {
		return r_2.c(source);
	}
	
	public static final boolean e(AssertionError e) {
		return q_2.c(e);
	}
	
	public static final A_2 g(OutputStream out) {
		return q_2.e(out);
	}
	
	/**
	 * The socket overloads declare IOException, while the InputStream and OutputStream ones
	 * declare none.
	 */
	public static final A_2 h(Socket socket) throws IOException {
		return q_2.f(socket);
	}

	// Variant taking a default-argument mask and marker.
	public static A_2 i(File file, boolean append, int mask, Object marker) throws FileNotFoundException {
		// The mask and marker reach q_2.g unchanged, along with file and append.
		return q_2.g(file, append, mask, marker);
	}

	public static final C_2 j(File file) throws FileNotFoundException {
		return q_2.h(file);
	}

	/**
	 * Declares no checked exception, unlike the File and Socket variants.
	 */
	public static final C_2 k(InputStream in) {
		return q_2.i(in);
	}

	public static final C_2 l(Socket socket) throws IOException {
		return q_2.j(socket);
	}
}
