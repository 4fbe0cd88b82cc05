/*
 * A poll request whose body is a queue of PacketBuffer chunks and whose reply is a list of
 * PacketRecords passed to the listener. buildPayload lets the listener add chunks, appends the
 * pending chunk extra and packs everything behind a 4-byte header. prepareResponse takes the error
 * code from the record that answers extra and the result code from a record whose type matches
 * head. Static fields hold the network mode, the server addresses and the server list.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class PollTask extends HttpTask {

	/**
	 * Network mode as TunnelConnector applies it: 0 is HTTP through the proxy, 1 is direct HTTP
	 * and 2 is a socket.
	 */
	protected static byte mode = 2;

	public static int pollCount = 0;
	public static TunnelUrl defaultUrl;
	public static TunnelUrl redirectUrl;
	public static TunnelUrl currentUrl;
	public static TunnelUrl primaryUrl;
	public static TunnelUrl secondaryUrl;
	/** The server chosen in the login server list. */
	public static int selectedServer;

	public static short[] groupIds;
	public static short[] groupSizes;
	public static short[] itemIds;
	public static byte[] itemBusy;
	public static String[] itemNames;
	private static String[] groupNames;

	private PacketBuffer head;
	private PacketBuffer tail;
	private int count;
	private PacketBuffer extra;

	public PollTask(TunnelConnector poller, TunnelUrl addr) {
		super(poller, addr);
		head = PacketBuffer.create();
		tail = head;
		extra = PacketBuffer.create();
		method = 0;
	}

	public static int setMode(int preferred, boolean available) {
		mode = preferred == 0 ? 0 : (byte) (available ? 2 : 1);
		return mode;
	}

	public static int getMode(boolean available) {
		return mode == 0 ? 0 : (available ? 2 : 1);
	}

	/**
	 * Reads the group table, then one item entry per unit of the summed group sizes. For example,
	 * groups of 3 and 2 are followed by 5 items. Names come from record's own stream, so stream
	 * must be the one that record.openStream returned for the fields to stay in order.
	 */
	public static void readTable(PacketRecord record, DataInputStream stream) throws IOException {
		int size = stream.readUnsignedByte();
		groupSizes = new short[size];
		groupIds = new short[size];
		groupNames = new String[size];
		int itemCount = 0;
		for (int i = 0; i < size; i++) {
			groupSizes[i] = (short) stream.readByte();
			groupIds[i] = stream.readShort();
			groupNames[i] = record.readString();
			itemCount += groupSizes[i];
		}
		itemIds = new short[itemCount];
		itemBusy = new byte[itemCount];
		itemNames = new String[itemCount];
		for (int i = 0; i < itemCount; i++) {
			itemIds[i] = stream.readShort();
			itemBusy[i] = stream.readByte();
			itemNames[i] = record.readString();
		}
	}

	public static void setRedirect(String fastServer, String localIp, int port) {
		redirectUrl = TunnelUrl.create(fastServer, Integer.getInteger("unnamed.http.port", 80), "/redir.aspx",
				"hp=" + localIp + ":" + port + "&r=" + Loader.instance.seed + "&p=750");
		secondaryUrl = new TunnelUrl((byte) 2, fastServer, port);
	}

	/**
	 * Switches to the redirect address just set. Only the HTTP modes take it at once; a socket
	 * keeps its address until the connector switches to state 16640 (secondaryUrl).
	 */
	public static void applyRedirect() {
		if (mode != 2) {
			currentUrl = redirectUrl;
		}
	}

	/**
	 * The reply prefix is a flag byte followed by a big-endian 16-bit length. A flag of 100 or
	 * more turns the length into an error code, so the bytes 100, 0, 5 give -5.
	 */
	protected int readLength(InputStream input) throws IOException {
		int one = input.read();
		int two = input.read();
		int three = input.read();
		if (two < 0 || three < 0) {
			return -1;
		}
		int length = (two << 8) + three;
		if (one >= 100) {
			length = -length;
		}
		return length;
	}

	/**
	 * extra is the chunk whose reply sets errorCode. Its flags, when positive, give the timeout in
	 * seconds.
	 */
	public void setPending(PacketBuffer chunk) {
		if (chunk.flags > 0) {
			timeout = chunk.flags * 1000;
		}
		extra = chunk;
		ready = true;
	}

	public void appendChunk(PacketBuffer chunk, boolean sync) {
		if (chunk != null) {
			if (chunk.flags > 0) {
				timeout = chunk.flags * 1000;
			}
			tail.setNext(chunk);
			tail = chunk;
			pendingFlag |= sync;
		}
	}

	public boolean isReady() {
		return state == 1 && (extra == null || extra.done);
	}

	public boolean containsId(int id) {
		for (PacketBuffer chunk = head; chunk != null; chunk = chunk.next) {
			if (chunk.chunkType == id) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The new chunk replaces head, dropping the empty type-0 placeholder but keeping the chunks
	 * behind it. tail moves to the new chunk when it was still the placeholder.
	 */
	public void addChunk(PacketBuffer chunk) {
		chunk.setNext(head.next);
		head = chunk;
		if (tail.chunkType == 0) {
			tail = head;
		}
	}

	protected byte[] buildPayload() {
		listener.onTask(this);
		if (extra.chunkType != 0) {
			tail.setNext(extra);
			tail = extra;
		}
		// For example, chunks of 14 and 20 bytes give size 34 and a 38-byte array.
		int size = 0;
		for (PacketBuffer chunk = head; chunk != null; chunk = chunk.getNext()) {
			size += chunk.getSize();
		}
		// header: 3-byte little-endian payload size followed by the packet marker
		byte[] data = new byte[size + 4];
		data[0] = (byte) (size >> 0);
		data[1] = (byte) (size >> 8);
		data[2] = (byte) (size >> 16);
		data[3] = 3;
		int offset = 4;
		for (PacketBuffer chunk = head; chunk != null; chunk = chunk.getNext()) {
			byte[] bytes = chunk.finish();
			int chunkSize = chunk.getSize();
			System.arraycopy(bytes, 0, data, offset, chunkSize);
			offset += chunkSize;
		}
		return data;
	}

	public void prepareResponse() {
		errorCode = 0;
		try {
			count = response[0] & 255;
			int offset = 1;
			for (int i = 0; i < count; i++) {
				PacketRecord entry = null;
				try {
					entry = new PacketRecord(response, offset);
				} catch (Exception e) {
				}
				if (entry == null) {
					resultCode = 5;
					return;
				}
				// Each record spans an 8-byte header plus its body.
				offset += 8 + entry.length;
				try {
					listener.onRecord(entry);
				} catch (Exception e) {
					entry.code = 2;
				}
				if (ready && entry.matches(extra)) {
					errorCode = entry.code;
					errorText = entry.message;
				}
				if (entry.matchesType(head)) {
					resultCode = entry.code;
				}
			}
			if (ready && errorCode < 0) {
				errorCode = 7;
			}
		} catch (Exception e) {
			// A missing or short reply leaves the task failed, and with errorCode still 0 the
			// connector reports it as error 9.
			state = -3;
		}
	}
}
