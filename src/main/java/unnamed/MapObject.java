package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class MapObject {

	private GameState canvas;
	int id;
	String name;
	int hp;
	int mp;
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
	public void load(PacketRecord record, DataInputStream stream) throws IOException {
		id = stream.readInt();
		name = record.readString();
		hp = stream.readInt();
		mp = stream.readInt();
		loyalty = stream.readByte();
		type = stream.readByte();
		param1 = stream.readInt();
		param2 = stream.readInt();
		flagA = stream.readByte();
		stream.readByte();
		flagB = stream.readByte();
		flagC = stream.readByte();
		stats = new int[11];
		statTypes = new short[11];
		for (int statIndex = 0; statIndex < 11; statIndex++) {
			stats[statIndex] = stream.readUnsignedShort();
			statTypes[statIndex] = stream.readShort();
		}

		loadSequence(record, stream);
		short slot = canvas.freeSlot();
		animation = new MapActor(canvas, slot, id, (byte) 8);
	}

	public void loadSequence(PacketRecord record, DataInputStream stream) throws IOException {
		byte count = stream.readByte();
		sequencer.allocate(count);
		sequencer.read(record, stream);
	}
}
