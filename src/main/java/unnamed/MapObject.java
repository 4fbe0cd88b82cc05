package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class MapObject {

	private GameState canvas;
	int id;
	String name;
	int startX;
	int startY;
	int type;
	int param1;
	int param2;
	byte flagA;
	byte flagB;
	byte flagC;
	int[] stats;
	short[] statTypes;
	/** Loyalty, 0 to 100. */
	byte loyalty;
	RecordTable sequencer;
	private MapActor animation;

	public MapObject(GameState scene) {
		id = -1;
		name = "";
		canvas = scene;
		sequencer = new RecordTable(90L, 3);
	}

	/**
	 * While the animation is inactive, this draws atlas image 48 instead and calls onHit on every
	 * such frame.
	 */
	public void draw(Renderer graphics, int x, int y) {
		if (animation != null) {
			if (!animation.active) {
				graphics.drawSprite(canvas.tileArchive.getEntry(48), x, y + 8, 16 + 17);
				animation.onHit();
				return;
			}
			int flip = animation.facingLeft ? 2 : 0;
			animation.drawAnimation(graphics, x, y, flip);
		}
	}

	/**
	 * The stream fixes the field order, and the unread byte is skipped. param2 is the element: its
	 * type in the top byte, its value in the low 24 bits. Each call allocates
	 * another scene slot and a new MapActor.
	 */
	public void load(PacketRecord recordtable, DataInputStream datainputstream) throws IOException {
		id = datainputstream.readInt();
		name = recordtable.readString();
		startX = datainputstream.readInt();
		startY = datainputstream.readInt();
		loyalty = datainputstream.readByte();
		type = datainputstream.readByte();
		param1 = datainputstream.readInt();
		param2 = datainputstream.readInt();
		flagA = datainputstream.readByte();
		datainputstream.readByte();
		flagB = datainputstream.readByte();
		flagC = datainputstream.readByte();
		stats = new int[11];
		statTypes = new short[11];
		for (int k = 0; k < 11; k++) {
			stats[k] = datainputstream.readUnsignedShort();
			statTypes[k] = datainputstream.readShort();
		}

		loadSequence(recordtable, datainputstream);
		short slot = canvas.freeSlot();
		animation = new MapActor(canvas, slot, id, (byte) 8);
	}

	public void loadSequence(PacketRecord recordtable, DataInputStream datainputstream) throws IOException {
		byte count = datainputstream.readByte();
		sequencer.allocate(count);
		sequencer.read(recordtable, datainputstream);
	}
}
