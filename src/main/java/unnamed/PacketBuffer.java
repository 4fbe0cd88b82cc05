/*
 * Builds one outgoing packet chunk in a growable byte array whose first 10 bytes are held back for
 * a header. The write methods append little-endian values after that header, and finish fills it
 * in. Chunks link through next into the send queue that PollTask assembles.
 */
package unnamed;

public final class PacketBuffer {

	public PacketBuffer next;
	public short chunkType;
	public boolean done;
	public int sequence;
	public byte flags = 0;

	private byte[] buffer;
	private int capacity = 0;
	private int size;

	public PacketBuffer(int type) {
		chunkType = (short) type;
		next = null;
		sequence = 0;
		// size starts at 10, just past the header, and capacity doubles as needed.
		buffer = new byte[capacity = 16];
		size = 10;
		done = true;
	}

	public static PacketBuffer create() {
		return new PacketBuffer(0);
	}

	/**
	 * Advances size first, so callers write into the last len bytes. For example, size 14 in a
	 * 16-byte array plus 6 makes 20, which grows capacity to 32.
	 */
	private void ensureCapacity(int len) {
		size += len;
		while (size > capacity) {
			capacity <<= 1;
			byte[] grown = new byte[capacity];
			System.arraycopy(buffer, 0, grown, 0, buffer.length);
			buffer = grown;
		}
	}

	public void writeByte(int value) {
		ensureCapacity(1);
		buffer[size - 1] = (byte) value;
	}

	public void setNext(PacketBuffer next) {
		this.next = next;
	}

	public void writeString(String value) {
		try {
			byte[] data = value.getBytes("UTF-8");
			writeBytes(data, 0, data.length);
		} catch (Exception e) {
		}
	}

	/**
	 * A 2-byte length prefix precedes the bytes.
	 */
	public void writeBytes(byte[] data, int start, int length) {
		this.writeShort(length);
		int pos = size;
		ensureCapacity(length);
		System.arraycopy(data, start, buffer, pos, length);
	}

	/**
	 * The prefix counts shorts, not bytes.
	 */
	public void writeShorts(short[] data, int start, int length) {
		this.writeShort(length);
		int pos = size;
		ensureCapacity(length * 2);
		for (int i = start, end = start + length; i < end; ++i) {
			buffer[pos] = (byte) data[i];
			buffer[pos + 1] = (byte) (data[i] >> 8);
			pos += 2;
		}
	}

	public PacketBuffer getNext() {
		return next;
	}

	public void writeShort(int value) {
		ensureCapacity(2);
		buffer[size - 2] = (byte) value;
		buffer[size - 1] = (byte) (value >> 8);
	}

	public int getSize() {
		return size;
	}

	public void writeInt(int value) {
		ensureCapacity(4);
		buffer[size - 4] = (byte) value;
		buffer[size - 3] = (byte) (value >> 8);
		buffer[size - 2] = (byte) (value >> 16);
		buffer[size - 1] = (byte) (value >> 24);
	}

	/**
	 * The header holds the type, the sequence and the total size as 2 bytes each, then a CRC-32 of
	 * the bytes after the header. The whole backing array is returned, which may be longer than
	 * size, so callers copy only getSize bytes.
	 */
	public byte[] finish() {
		int pos = 0;
		buffer[pos++] = (byte) chunkType;
		buffer[pos++] = (byte) (chunkType >> 8);
		buffer[pos++] = (byte) sequence;
		buffer[pos++] = (byte) (sequence >> 8);
		buffer[pos++] = (byte) size;
		buffer[pos++] = (byte) (size >> 8);
		int crc = Crc32Util.crc32(buffer, 10, size - 10);
		buffer[pos++] = (byte) crc;
		buffer[pos++] = (byte) (crc >>> 8);
		buffer[pos++] = (byte) (crc >>> 16);
		buffer[pos++] = (byte) (crc >>> 24);
		return buffer;
	}
}
