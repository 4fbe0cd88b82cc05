/*
 * Parses one reply record from a byte array and gives typed reads over its body. The header is 8
 * big-endian bytes: a 2-byte type, a 1-byte code, a 3-byte sequence and a 2-byte body length. The
 * read methods use the stream that openStream sets, so openStream must be called first, and each
 * read consumes the body in order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class PacketRecord {

	public short chunkType;
	public byte code;
	public int sequence;
	public int length;
	public String message;
	private byte[] body;
	private DataInputStream reader;

	public PacketRecord() {
	}

	public PacketRecord(byte[] data, int offset) {
		chunkType = (short) (((data[offset++] & 0xff) << 8) | (data[offset++] & 0xff));
		code = data[offset++];
		sequence = ((data[offset++] & 0xff) << 16) | ((data[offset++] & 0xff) << 8) | (data[offset++] & 0xff);
		length = ((data[offset++] & 0xff) << 8) | (data[offset++] & 0xff);
		try {
			body = new byte[length];
			System.arraycopy(data, offset, body, 0, length);
			// Codes 16 and above carry a message whose 2-byte length opens the body. A zero length
			// gives a reference text built from the code instead.
			if (code >= 16) {
				int size = (((data[offset++] & 0xff) << 8) | (data[offset++] & 0xff));
				if (size == 0) {
					message = "Ref:" + (code & 0xff);
				} else {
					message = new String(body, 2, size, "UTF-8");
				}
			} else {
				message = "";
			}
			new StringBuilder().append(sequence > 0 ? "%%" : "@@").append(" Q ").append(Long.toString(chunkType, 16))
					.append(" #").append(sequence).append(" Ref=").append(Long.toString(code, 16)).append(":")
					.append(message).toString();
		} catch (Exception e) {
			// Any failure while copying or decoding the body, such as a length that runs past the
			// end of data, turns the record into code 2.
			code = 2;
		}
	}

	/**
	 * offset is used as the byte count: that many bytes are read, saved under blockId and decoded.
	 * null is returned on any failure.
	 */
	public Bitmapper readBlock(SaveStore blockStore, int blockId, int offset) {
		Bitmapper image = null;
		try {
			byte[] data = new byte[offset];
			reader.read(data);
			blockStore.saveEntry(blockId, data);
			image = Bitmapper.decode(data, 0, data.length);
		} catch (Exception e) {
		}
		return image;
	}

	public String readString() throws IOException {
		String result;
		int size = reader.readUnsignedShort();
		if (size == 0) {
			result = "";
		} else {
			byte[] chars = new byte[size];
			reader.read(chars);
			result = new String(chars, 0, chars.length, "UTF-8");
		}
		return result;
	}

	/**
	 * A record answers a chunk when both type and sequence agree. matchesType checks the type
	 * alone.
	 */
	public boolean matches(PacketBuffer buffer) {
		if (chunkType != buffer.chunkType) {
			return false;
		}
		return sequence == buffer.sequence;
	}

	public DataInputStream readStream(SaveStore blockStore, int blockId, int offset) {
		DataInputStream stream = null;
		try {
			byte[] data = new byte[offset];
			reader.read(data);
			blockStore.saveEntry(blockId, data);
			stream = new DataInputStream(new ByteArrayInputStream(data));
		} catch (Exception e) {
		}
		return stream;
	}

	public boolean matchesType(PacketBuffer buffer) {
		return chunkType == buffer.chunkType;
	}

	public byte[] readBytes() throws IOException {
		int len = reader.readUnsignedShort();
		byte[] data = new byte[len];
		reader.read(data);
		return data;
	}

	public int[] readInts() throws IOException {
		int[] values = new int[reader.readUnsignedShort()];
		for (int i = 0; i < values.length; i++) {
			values[i] = reader.readInt();
		}
		return values;
	}

	/**
	 * A zero length prefix means no object and returns null.
	 */
	public Bitmapper readObject() {
		Bitmapper result = null;
		try {
			int size = reader.readUnsignedShort();
			if (size == 0) {
				result = null;
			} else {
				byte[] bytes = new byte[size];
				reader.read(bytes);
				result = Bitmapper.decode(bytes, 0, bytes.length);
			}
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * A negative type marks an error record.
	 */
	public boolean isError() {
		return chunkType < 0;
	}

	public int absType() {
		return Math.abs(chunkType);
	}

	public boolean isRoot() {
		return sequence == 0;
	}

	public DataInputStream openStream() {
		reader = new DataInputStream(new ByteArrayInputStream(body));
		return reader;
	}

}
