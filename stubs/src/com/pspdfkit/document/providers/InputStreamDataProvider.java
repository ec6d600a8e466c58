// Stand-in for the PDF SDK (com.pspdfkit, a PDF renderer that no registry serves): written from the
// app's calls only. A DataProvider whose subclasses hand out the document as an InputStream.
package com.pspdfkit.document.providers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class InputStreamDataProvider implements DataProvider {
    public InputStreamDataProvider() {
    }

    /** Opens a new stream positioned at the start of the document. */
    protected abstract InputStream openInputStream() throws Exception;

    @Override
    public byte[] read(long size, long offset) throws IOException {
        try (InputStream stream = openInputStream()) {
            long skipped = 0;
            while (skipped < offset) {
                long step = stream.skip(offset - skipped);
                if (step <= 0) break;
                skipped += step;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            long remaining = size < 0 ? Long.MAX_VALUE : size;
            while (remaining > 0) {
                int n = stream.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                if (n < 0) break;
                out.write(buffer, 0, n);
                remaining -= n;
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
