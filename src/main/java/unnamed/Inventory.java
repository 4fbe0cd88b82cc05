/*
 * Holds both shared item catalogues and per-instance slot containers. The static loaders fill
 * shared tables from a data stream: loadItems reads equipment records and an attribute store, and
 * loadItemsExtra, which must run after it, appends item records to the same attribute arrays.
 * Static helpers look up indexes and names and turn an effect code into display text through
 * descriptionTemplates. Each instance owns an array of Piece slots, filled from stream data in
 * sparse or full form, plus an optional RecordTable of extra per-slot columns.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Inventory {

	/**
	 * Read from the header to size the attribute arrays, then recounted in loadItems as the total
	 * length of all equipment attribute runs; loadItemsExtra starts its runs after that total.
	 */
	private static int tailCount;

	private static int extraCount;

	private static int entryCount;

	/**
	 * Highest directly indexed attribute entry; per-equipment runs start at lastIndex + 1.
	 */
	private static int lastIndex;

	private static short[] equipIds;

	public static byte[] equipFlags;

	/**
	 * Positions in the equipment tables for each drop entry, or -1 where an id read from the
	 * stream matches no equipment.
	 */
	private static short[] dropIndex;

	private static short[] itemIds;

	/**
	 * attrA, attrB and attrS are parallel columns of one attribute store: sparse entries indexed
	 * directly up to lastIndex, then each equipment's run, then each item's run once
	 * loadItemsExtra has run.
	 */
	public static byte[] attrA;

	public static byte[] attrB;

	public static short[] attrS;

	public static String[] equipNames;

	public static byte[] equipRarity;

	public static byte[] classFlags;

	public static byte[] levelReq;

	public static byte[] durability;

	public static byte[] tradeable;

	/**
	 * Equipment k owns slotLengths[k] attribute entries starting at slotOffsets[k].
	 */
	public static byte[] slotLengths;

	public static short[] slotOffsets;

	public static short[] extras;

	public static byte[] attrMap;

	public static String[] itemNames;

	public static byte[] itemKinds;

	public static byte[] itemLevels;

	public static byte[] itemSizes;

	public static short[] itemOffsets;

	public static short[] itemExtras;

	public static byte[] attrMap2;

	/**
	 * The label strings below are sliced by fixed width: levelChars and attrChars give two
	 * characters per index, elementChars one.
	 */
	public static String elementChars = "全金木水火土";

	public static String levelChars = "耐力力量毅力意志智力精神灵巧敏捷";

	public static String attrChars = "生命魔法物攻魔攻物防魔防魔抗命中暴击闪避速度";

	/**
	 * Indexed by effect type; formatEffect fills the [0] and [1] placeholders with its computed
	 * value and label.
	 */
	public static String[] descriptionTemplates = { "基础属性[1] +[0]", "属性[1] +[0]",
		"属性[1] +[0]%", "生命值 +[0]", "魔法值 +[0]",
		"复活并生命值 +[0]", "生命值 +[0]%", "魔法值 +[0]%",
		"复活并生命值 +[0]%", "解除状态[1]", "增加状态[1]([0])",
		"增加状态[1]([0]%)", "[0]%免疫[1]状态", "[1]属性抗性 +[0]", "",
		"", "经验值+[0]% 持续[1]", "贵重品掉落+[0]% 持续[1]",
		"物品掉落+[0]% 持续[1]", "装备掉落+[0]% 持续[1]",
		"增加技能:[0]", "孵化宠物:[0]", "习得技能:[0]", "", "",
		"[1]属性抗性 -[0]", "背包变为[0]格",
		"装备等级+[1] 成功率[0]%",
		"图片编号[0] 动作文件[1]",
		"机动力[0] Y坐标偏移[1]", "不遇敌", "[0]的[1]份",
		"第[0]号特殊商品", "罪恶值 -[0]", "免PK 持续[1]",
		"随机获得[0]级[1]以上装备", "免队PK 持续[1]",
		"自动满血 持续[1]", "自动满魔 持续[1]",
		"随身仓库 持续[1]", "[1] 个[0]",
		"使用后获得[0]种物品", "免费传送 持续[1]",
		"公会贡献 +[0]", "建设度 +[0]", "亲密度 +[0]",
		"经验额外增加50%,持续[1]", "经验值 +[0]",
		"强化[0]级以上装备", "[1]声望 +[0]",
		"临时生命 +[0] 持续[1]", "临时魔法 +[0] 持续[1]",
		"临时物攻 +[0] 持续[1]", "临时魔攻 +[0] 持续[1]",
		"临时物防 +[0] 持续[1]", "临时魔防 +[0] 持续[1]",
		"临时魔抗 +[0] 持续[1]", "临时命中 +[0] 持续[1]",
		"临时暴击 +[0] 持续[1]", "临时闪避 +[0] 持续[1]",
		"临时速度 +[0] 持续[1]", "职业:[1]", "成熟时间[0]小时",
		"每成熟度产出[1]个[0]", "每成熟度增加经验[0]", "农活[1] ([0])",
		"小游戏[0]经验双倍 持续[1]", "小游戏作弊器[0] 持续[1]",
		"清除小游戏[0]积分", "经验值+[0]% 持续[1]", "农场守护+[0]% 持续[1]",
		"重置副本 [0]", "[1]月[0]日到期", "变身为 [0],持续[1]",
		"[0]号礼包", "[0] 图纸", "[0]%的概率生成[1]装备", "", "",
		"", "", "", "", "", "", "", "" };

	/**
	 * Number of usable slots; the slot readers check incoming indices against it.
	 */
	public int size;

	private boolean hasLevels;

	public Piece[] slots;

	/**
	 * Extra per-slot columns; null until a view constructor or readSlotData creates it, and the
	 * unsized path of readSlotData writes rows into whatever table is already here.
	 */
	RecordTable codec;

	public Inventory() {
	}

	public Inventory(int size, boolean hasLevels) {
		this.size = size;
		this.hasLevels = hasLevels;
		this.slots = new Piece[size];
		for (int i = 0; i < size; i++) {
			this.slots[i] = new Piece();
		}
	}

	/**
	 * Builds a view over chosen slots: the Piece objects are shared with source rather than
	 * copied, so a change through one inventory shows in the other, and column 0 of the codec
	 * records which source slot each position came from. An index outside source's slots throws.
	 */
	public Inventory(Inventory source, short[] indices) {
		this(indices.length, source.hasLevels);

		this.codec = new RecordTable(2, 1);
		this.codec.allocate(this.size);

		for (int i = 0; i < this.size; i++) {
			this.codec.setShort((short) 0, i, indices[i]);
			this.slots[i] = source.slots[indices[i]];
		}
	}

	// Packed layout: bits 0-3, bits 4-6, bits 7-34 and bits 35-62.
	public static int decodeField(long value, int field) {
		long result;
		switch (field) {
		// Field 0 yields bits 7-34 only when bits 4-6 are zero, and field 1 only when they are
		// non-zero, so a value reads as exactly one of the two. Example: packBits(2, 100) = 12832;
		// field 2 gives 2, field 1 gives 100 and field 0 gives 0.
		case 0:
			result = (value >> 4) & 7L;
			if (result == 0L) {
				result = (value >> 7) & 268435455L;
			} else {
				result = 0L;
			}
			break;
		case 1:
			result = (value >> 4) & 7L;
			if (result == 0L) {
				result = 0L;
			} else {
				result = (value >> 7) & 268435455L;
			}
			break;
		case 2:
			result = (value >> 4) & 7L;
			break;
		case 3:
			result = (value >> 7) & 268435455L;
			break;
		case 4:
			result = value & 15L;
			break;
		case 5:
			result = (value >> 35) & 268435455L;
			break;
		default:
			result = 0L;
		}

		return (int) result;
	}

	public static String formatEffect(int effectType, int arg, int magnitude, int tier, int limit, int scale,
			boolean allowStack, boolean allowMax) {
		String text;
		// Text is produced only when tier is within limit, tier 7 is allowed by allowMax, and
		// either tier is at most 0 or allowStack is set; every other case gives the empty string.
		if (limit < tier) {
			text = "";
		} else if (tier == 7 && !allowMax) {
			text = "";
		} else if (tier <= 0 || allowStack) {

			String label;
			String value;
			switch (effectType) {
			case 0:
				label = levelChars.substring(arg * 2, arg * 2 + 2);
				// The integer arithmetic equals 3 * scale * magnitude; for scale 2 and magnitude 5
				// it is 2*100*3*5/100 = 30.
				value = "" + scale * 100 * 3 * magnitude / 100;
				break;
			case 1:
				label = attrChars.substring(arg << 1, (arg << 1) + 2);
				value = "" + scale * 100 * 3 * magnitude / 100;
				break;
			case 2:
				label = attrChars.substring(arg << 1, (arg << 1) + 2);
				value = "" + scale * 100 * 3 * magnitude / 100;
				break;
			case 3:
			case 4:
			case 5:
				value = "" + magnitude;
				label = "";
				break;
			case 6:
			case 7:
			case 8:
				value = "" + magnitude;
				label = "";
				break;
			case 9:
			case 12:
				label = "[ZT]";
				value = "";
				break;
			case 10:
			case 11:
				// Only the last decimal digit counts, and a digit of 0 selects the fixed text
				// instead of a number: magnitude 23 shows 3, while 20 shows the fixed text.
				value = magnitude % 10 == 0 ? "永久" : "" + magnitude % 10;
				label = "[ZT]";
				break;
			case 13:
				// tierTable maps arg to a position in elementChars.
				label = "" + elementChars.charAt(FightScene.tierTable[arg]);
				value = "" + magnitude;
				break;
			case 14:
				label = "";
				value = "";
				break;
			case 15:
				label = "";
				value = "";
				break;
			case 16:
			case 17:
			case 18:
			case 19:
				value = "" + magnitude;
				// low 5 bits are the amount, the rest select the time unit
				int unit = arg >> 5;
				// Each unit name takes two characters of the unit string. For arg 67, the amount
				// is 67 & 31 = 3 and the unit is 67 >> 5 = 2, which selects substring(4, 6).
				label = (arg & 31) + "小时 天 周 月 年".substring(unit * 2, unit * 2 + 2);
				break;
			case 20:
				label = GameMain.skillNames[arg];
				value = "" + magnitude;
				break;
			case 21:
				label = GameMain.petNames[arg];
				value = "";
				break;
			case 22:
				label = GameMain.skillNames[arg];
				value = "" + magnitude;
				break;
			case 23:
				value = "" + magnitude;
				label = "";
				break;
			case 24:
				label = "" + elementChars.charAt(FightScene.tierTable[arg]);
				value = "";
				break;
			case 25:
				label = "" + elementChars.charAt(FightScene.tierTable[arg]);
				value = "" + scale * 100 * 3 * magnitude / 100;
				break;
			case 26:
				value = "" + magnitude;
				label = "";
				break;
			case 27:
				label = "" + arg;
				value = "" + magnitude;
				break;
			case 28:
				label = "" + arg;
				value = "" + magnitude;
				break;
			case 29:
				value = "" + magnitude;
				label = "";
				break;
			case 30:
				label = "";
				value = "";
				break;
			case 31:
				// Splits one number into two parts: magnitude 47 gives value "4" and label "7".
				label = "" + magnitude % 10;
				value = "" + (magnitude / 10);
				break;
			case 33:
				value = "" + magnitude;
				label = "";
				break;
			case 34:
				int unit2 = arg >> 5;
				label = (arg & 31) + "小时 天 周 月 年".substring(unit2 * 2, unit2 * 2 + 2);
				value = "";
				break;
			case 35:
				value = "" + magnitude;
				label = "" + arg;
				break;
			default:
				value = "";
				label = "";
			}

			// value is passed first and label second, matching [0] and [1].
			text = StringUtil.format(descriptionTemplates[effectType], new String[] { value, label });
		} else {
			text = "";
		}

		return text;
	}

	public static void loadItems(DataInputStream stream, StringUtil strings) throws IOException {
		// entryCount sparse attribute entries follow, each carrying its own index.
		entryCount = stream.readUnsignedShort();

		lastIndex = stream.readUnsignedShort();
		tailCount = stream.readUnsignedShort();
		// Sized for the direct entries plus the header's tail count, so the equipment runs read
		// later have to fit in that space.
		attrA = new byte[lastIndex + 1 + tailCount];
		attrB = new byte[lastIndex + 1 + tailCount];
		attrS = new short[lastIndex + 1 + tailCount];
		for (int i = 0; i < entryCount; i++) {
			short index = stream.readShort();
			attrA[index] = stream.readByte();
			attrB[index] = stream.readByte();
			attrS[index] = stream.readShort();
		}

		int count = stream.readUnsignedShort();
		equipNames = new String[count];
		equipIds = new short[count];
		equipFlags = new byte[count];
		equipRarity = new byte[count];
		classFlags = new byte[count];
		levelReq = new byte[count];

		durability = new byte[count];
		tradeable = new byte[count];
		slotLengths = new byte[count];
		slotOffsets = new short[count];
		extras = new short[count];

		// All run lengths are read in one block, before the per-equipment id and extra pairs.
		stream.readFully(slotLengths);

		tailCount = 0;
		for (int k = 0; k < count; k++) {
			equipNames[k] = strings.get(k);
			equipIds[k] = stream.readShort();
			extras[k] = stream.readShort();

			// Runs are laid end to end: with lastIndex 9 and lengths 2 and 3, equipment 0 starts
			// at 10, equipment 1 at 12, and tailCount ends at 5.
			slotOffsets[k] = (short) (lastIndex + 1 + tailCount);

			tailCount += slotLengths[k];
		}

		// Six per-equipment byte columns follow in this order, one byte per equipment each.
		stream.readFully(equipFlags);
		stream.readFully(equipRarity);
		stream.readFully(classFlags);
		stream.readFully(levelReq);
		stream.readFully(durability);
		stream.readFully(tradeable);

		// Tail data is stored column by column: every attrA byte, then every attrB byte, then
		// every attrS short.
		stream.readFully(attrA, lastIndex + 1, tailCount);
		stream.readFully(attrB, lastIndex + 1, tailCount);

		for (int k = 0; k < tailCount; k++) {
			attrS[lastIndex + k + 1] = stream.readShort();
		}

		// The count byte times 10 gives the number of equipment ids; indexOfEquip depends on
		// equipIds, which is filled above.
		dropIndex = new short[stream.readUnsignedByte() * 10];
		for (int idx = 0; idx < dropIndex.length; idx++) {
			int x = stream.readInt();
			dropIndex[idx] = indexOfEquip(x);
		}

		// Only the listed keys get a value; all others stay 0.
		attrMap = new byte[128];
		byte mapCount = stream.readByte();
		for (int i = 0; i < mapCount; i++) {
			int idx = stream.readUnsignedByte();
			attrMap[idx] = stream.readByte();
		}
	}

	/**
	 * Inverse of decodeField fields 2 and 3: lowBits goes to bits 4-6 and highBits starts at bit
	 * 7, so a lowBits value above 7 would spill into the high field.
	 */
	public static long packBits(int lowBits, int highBits) {
		return ((long) highBits << 7) + (lowBits << 4);
	}

	/**
	 * Depends on loadItems having run, because item runs start at tailCount + lastIndex + 1 and
	 * the existing attribute arrays are copied.
	 */
	public static void loadItemsExtra(DataInputStream stream, StringUtil strings) throws IOException {
		int itemCount = stream.readUnsignedShort();
		itemNames = new String[itemCount];
		itemIds = new short[itemCount];
		itemKinds = new byte[itemCount];
		itemLevels = new byte[itemCount];
		itemSizes = new byte[itemCount];
		itemOffsets = new short[itemCount];
		itemExtras = new short[itemCount];

		stream.readFully(itemSizes);

		extraCount = 0;
		int base = tailCount + lastIndex + 1;

		for (int i = 0; i < itemCount; i++) {
			itemNames[i] = strings.get(i);
			itemIds[i] = stream.readShort();
			itemExtras[i] = stream.readShort();
			itemOffsets[i] = (short) (extraCount + base);
			extraCount += itemSizes[i];
		}

		stream.readFully(itemLevels);
		stream.readFully(itemKinds);

		// The attribute arrays are replaced by larger ones, with the old contents copied to the
		// front and item runs appended at base.
		byte[] newA = new byte[extraCount + base];
		byte[] newB = new byte[extraCount + base];
		short[] newS = new short[extraCount + base];

		System.arraycopy(attrA, 0, newA, 0, attrA.length);
		System.arraycopy(attrB, 0, newB, 0, attrA.length);
		System.arraycopy(attrS, 0, newS, 0, attrA.length);

		stream.readFully(newA, base, extraCount);
		stream.readFully(newB, base, extraCount);
		for (int i = 0; i < extraCount; i++) {
			newS[i + base] = stream.readShort();
		}

		attrA = newA;
		attrB = newB;
		attrS = newS;

		// A separate map for items, filled the same way as attrMap.
		attrMap2 = new byte[128];
		byte mapCount = stream.readByte();
		for (int i = 0; i < mapCount; i++) {
			int k = stream.readUnsignedByte();
			attrMap2[k] = stream.readByte();
		}
	}

	/**
	 * Linear search that returns the first match, or -1; ids outside the short range never match.
	 */
	public static short indexOfEquip(int equipId) {
		for (short i = 0; i < equipIds.length; i++) {
			if (equipIds[i] == equipId) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Unknown equipment gives rarity 0.
	 */
	public static byte rarityOf(int equipId) {
		short idx = indexOfEquip(equipId);
		return idx >= 0 && idx < equipRarity.length ? equipRarity[idx] : 0;
	}

	public static short indexOfItem(int itemId) {
		for (short i = 0; i < itemIds.length; i++) {
			if (itemIds[i] == itemId) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Negative ids are looked up as items, zero and positive ones as equipment; an unknown id
	 * yields a fixed placeholder name.
	 */
	public static String nameOf(int id) {
		String name;
		if (id < 0) {
			short idx = indexOfItem(id);
			name = idx < 0 ? "未知物品" : itemNames[idx];
		} else {
			short idx = indexOfEquip(id);
			name = idx < 0 ? "未知装备" : equipNames[idx];
		}
		return name;
	}

	/**
	 * Returns the first slot whose Piece reports a zero index, or -1 when none does.
	 */
	public int findEmptySlot() {
		for (int i = 0; i < this.size; i++) {
			if (this.slots[i].isZeroIndex()) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Keeps the slot's index across setSlotState, restoring it after decreaseCount has run.
	 */
	public void reuseSlot(int slot) {
		if (slot >= 0 && slot < this.size) {
			short index = this.slots[slot].index;
			this.setSlotState(slot, 1);
			this.slots[slot].index = index;
		}
	}

	/**
	 * Out-of-range slots are ignored.
	 */
	public void setSlotState(int slot, int state) {
		if (slot >= 0 && slot < this.size) {
			this.slots[slot].decreaseCount(state);
		}
	}

	/**
	 * Swaps Piece references without bounds checks; other may be this same inventory.
	 */
	public void swapSlot(int slot, Inventory other, int otherSlot) {
		Piece temp = this.slots[slot];
		this.slots[slot] = other.slots[otherSlot];
		other.slots[otherSlot] = temp;
	}

	/**
	 * A sized stream rebuilds the whole slot array, while an unsized one updates only the listed
	 * slots; slot data follows only when slotType is positive.
	 */
	public void readSlots(PacketRecord record, DataInputStream stream, boolean sized, int slotType) throws IOException {
		if (sized) {
			this.readSlotsSized(stream);
		} else {
			this.readSlotFlags(stream);
		}

		if (slotType > 0) {
			this.readSlotData(record, stream, slotType, sized);
		}
	}

	public void readSlotData(PacketRecord record, DataInputStream stream, int slotType, boolean sized)
			throws IOException {
		// Sized data creates a fresh table: types 1 and 3 each have their own shape, and any other
		// type returns without reading, leaving its bytes in the stream.
		if (sized) {
			switch (slotType) {
			case 1:
				this.codec = new RecordTable(12, 2);
				break;
			case 3:
				this.codec = new RecordTable(4, 1);
				break;
			default:
				return;
			}

			this.codec.allocate(this.size);
			this.codec.read(record, stream);
		} else {
			// Unsized data is a count followed by index and row pairs, written into the existing
			// table.
			int count = stream.readUnsignedByte();
			for (int i = 0; i < count; i++) {
				int idx = stream.readUnsignedByte();
				if (idx >= this.size) {
					throw new IOException("slot index out of range: " + idx);
				}
				this.codec.readRow(record, stream, idx);
			}
		}
	}

	public void writeSlots(PacketBuffer packet) {
		// The size goes out as a single byte, then every slot in order.
		packet.writeByte(this.size);

		for (int i = 0; i < size; i++) {
			this.slots[i].write(packet, this.hasLevels);
		}
	}

	public void readSlotFlags(DataInputStream stream) throws IOException {
		int count = stream.readUnsignedByte();

		for (int i = 0; i < count; i++) {
			int slotIndex = stream.readUnsignedByte();
			// Checking slots.length as well guards against size and the array disagreeing.
			if (slotIndex >= this.size || slotIndex >= this.slots.length) {
				throw new IOException("slot index out of range: " + slotIndex);
			}
			this.slots[slotIndex].read(stream, this.hasLevels);
		}
	}

	/**
	 * Discards every current Piece.
	 */
	public void resize(int size) {
		this.size = size;
		this.slots = new Piece[size];
		for (int i = 0; i < size; i++) {
			this.slots[i] = new Piece();
		}
	}

	public void readSlotsSized(DataInputStream stream) throws IOException {
		// The stream's count replaces size, so a full read gives at most 255 slots.
		int count = stream.readUnsignedByte();
		this.size = count;
		this.slots = new Piece[count];

		for (int i = 0; i < count; i++) {
			this.slots[i] = new Piece(stream, this.hasLevels);
		}
	}

	public void emptySlot(int index) {
		// Indices at or past size are ignored.
		if (index < this.size) {
			this.slots[index].setIndex(0);
		}
	}
}
