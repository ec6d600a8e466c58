/*
 * Stores a buffer and an offset for subclasses; init sets the offset to zero when no buffer is
 * given.
 */
package com.pspdfkit.internal.vendor.flatbuffers;

import java.nio.ByteBuffer;

public class Struct {
    protected ByteBuffer bb;
    protected int offset;
    
    protected void init(int offset, ByteBuffer bb) {
        this.bb = bb;
        if (bb != null) {
        	this.offset = offset;
        } else {
        	this.offset = 0;
        }
    }
}
