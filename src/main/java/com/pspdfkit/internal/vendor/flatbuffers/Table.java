/*
 * Reads fields of a FlatBuffers table held in a ByteBuffer. init finds the table's vtable by
 * subtracting the signed int stored at the table position. offset then looks up field slots in
 * that vtable. indirect, vector, vectorLength and readString follow stored relative offsets to
 * reach the referenced data, and strings are decoded through the shared Utf8 instance.
 */
package com.pspdfkit.internal.vendor.flatbuffers;

import java.nio.ByteBuffer;

public class Table {
	protected ByteBuffer byteBuffer;
	protected int position;

	Utf8 utf8 = Utf8.getInstance();

	protected int indirect(int version) {
		return version + byteBuffer.getInt(version);
	}

	protected int offset(int offset) {
		// Slots at or past the vtable's length return 0 instead of being read, e.g. a vtableLength
		// of 8 and a slot offset of 10 give 0.
		return offset < vtableLength ? byteBuffer.getShort(vtableStart + offset) : 0;
	}

	protected static int indirect(int version, ByteBuffer obj) {
		return version + obj.getInt(version);
	}

	protected void init(int position, ByteBuffer byteBuffer) {
		this.byteBuffer = byteBuffer;
		if (byteBuffer != null) {
			this.position = position;
			vtableStart = position - byteBuffer.getInt(position);
			vtableLength = this.byteBuffer.getShort(vtableStart);
		} else {
			this.position = 0;
			vtableStart = 0;
			vtableLength = 0;
		}
	}

	private int vtableStart;
	private int vtableLength;

	protected static String readString(int offset, ByteBuffer byteBuffer, Utf8 utf8) {
		int version = offset + byteBuffer.getInt(offset);
		final int strLength = byteBuffer.getInt(version);
		return utf8.decodeUtf8(byteBuffer, version + 4, strLength);
	}

	protected Table union(Table position, int t) {
		return unionAt(position, t, byteBuffer);
	}

	protected static Table unionAt(Table position, int t, ByteBuffer byteBuffer) {
		position.init(indirect(t, byteBuffer), byteBuffer);
		return position;
	}

	protected String readString(int offset) {
		return readString(offset, byteBuffer, utf8);
	}

	protected int vector(int offsetPosition) {
		offsetPosition += position;
		// The added 4 skips the vector's int length prefix, so the result points at its first
		// element.
		return offsetPosition + byteBuffer.getInt(offsetPosition) + 4;
	}

	protected int vectorLength(int offsetPosition) {
		offsetPosition += position;
		offsetPosition += byteBuffer.getInt(offsetPosition);
		return byteBuffer.getInt(offsetPosition);
	}
}
