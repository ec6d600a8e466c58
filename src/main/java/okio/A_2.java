/*
 * A closeable, flushable write target whose close, unlike flush, declares no IOException.
 */
package okio;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;

public interface A_2 extends Closeable, Flushable {
	void write(e source, long byteCount);
	
	@Override
	void flush() throws IOException;
	
	D_2 timeout();
	
	@Override
	void close();
}
