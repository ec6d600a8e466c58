/*
 * Extends A_2 with WritableByteChannel and adds write methods, most of them returning f so calls
 * can be chained; flush keeps its IOException.
 */
package okio;

import java.io.IOException;
import java.nio.channels.WritableByteChannel;

public interface f extends A_2, WritableByteChannel {

	f C(final long l);

	f E(final int i);

	f H(final int i);

	f N(final long l);

	f P(final h_2 byteString);

	f e();

	f f(final int i);

	@Override
	void flush() throws IOException;

	e getBuffer();

	f j();

	f n(String string);

	long q(final C_2 source);

	f write(byte[] src, int offset, int byteCount);

	f write(byte[] source);
}
