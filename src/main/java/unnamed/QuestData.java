/*
 * Reads one quest record from a stream in either of two layouts and keeps the result in public
 * arrays. The record holds header fields, a title and subtitle, a list of entries, and a list of
 * points. Primitives come from the `DataInputStream` and strings from the `PacketRecord`, so each
 * reader has to call the two sources in exactly the order the record was written. `release()` and
 * `reset()` clear or zero the per-entry state between uses.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class QuestData {
	
	/**
	 * Loops only up to `count`, so it relies on `cooldowns` having at least `count` elements.
	 * After `release()`, `count` is 0, which keeps this loop away from the null array.
	 */
	public void reset()
	{
		mode=0x00;
		for(int j=0;j<count;j++)
		{
			cooldowns[j]=0;
		}
	}
	/**
	 * In this layout `mode` and `repeat` sit in the header, and each entry ends with its own
	 * cooldown short. There is no list of quest ids. A negative entry or point count raises an
	 * `IOException` before any array is allocated.
	 */
	public void readVersioned(PacketRecord input, DataInputStream stream) throws IOException
	{
		mode = stream.readByte();
		kind = stream.readByte();
		questId = stream.readShort();
		questStep = stream.readByte();
		langIndex = stream.readByte();
		repeat = stream.readByte();
		lifetime = stream.readShort();
		startX = stream.readShort();
		startY = stream.readShort();
		// Appends the label chosen by `langIndex`, so an out-of-range index fails the whole read.
		title = input.readString();
		title = title + "(" + kindLabel(langIndex) + ")";
		subtitle = input.readString();
		count = checkCount(stream.readByte());
		types = new byte[count];
		names = new String[count];
		durations = new short[count];
		secondary = new short[count];
		cooldowns = new short[count];
		frameA = new short[count];
		frameB = new short[count];
		frameC = new short[count];

		for(int entry = 0; entry < count; entry++)
		{
			types[entry] = 0x00;
		}

		// Each entry reads a type byte, a name string, then six shorts in this order: duration,
		// secondary, frameA, frameB, frameC, cooldown.
		for(int j=0;j<count;j++){
			types[j]=stream.readByte();
			this.names[j]=input.readString();
			this.durations[j]=stream.readShort();
			this.secondary[j]=stream.readShort();
			this.frameA[j]=stream.readShort();
			this.frameB[j]=stream.readShort();
			this.frameC[j]=stream.readShort();
			this.cooldowns[j]=stream.readShort();
		}

		pointCount = checkCount(stream.readByte());
		pointTypes = new byte[pointCount];
		pointX = new int[pointCount];
		pointY = new int[pointCount];
		for(int point = 0; point < pointCount; point++)
		{
			pointTypes[point] = stream.readByte();
			pointX[point] = stream.readInt();
			pointY[point] = stream.readInt();
		}
	}
	
	
	/**
	 * This layout has no `mode` byte. Each entry has no cooldown, so cooldowns start at 0, and
	 * `repeat` follows the entries. It adds pairs of quest id and state, and the title and
	 * subtitle come after those pairs rather than before the entries.
	 */
	public void readLegacy(DataInputStream dis,PacketRecord input) throws IOException{
		this.kind=dis.readByte();
		this.questId=dis.readShort();
		this.questStep=dis.readByte();
		this.langIndex=dis.readByte();
		this.lifetime=dis.readShort();
		this.startX=dis.readShort();
		this.startY=dis.readShort();
		this.count=checkCount(dis.readByte());
		this.types=new byte[count];
		this.names=new String[count];
		this.durations=new short[count];
		this.secondary=new short[count];
		this.frameA=new short[count];
		this.frameB=new short[count];
		this.frameC=new short[count];
		this.cooldowns=new short[count];
		for(int i=0;i<count;i++){
			this.types[i]=dis.readByte();
			this.names[i]=input.readString();
			this.durations[i]=dis.readShort();
			this.secondary[i]=dis.readShort();
			this.frameA[i]=dis.readShort();
			this.frameB[i]=dis.readShort();
			this.frameC[i]=dis.readShort();
			this.cooldowns[i]=0;
		}
		this.repeat=dis.readByte();
		// These four bytes are read only to advance the stream; their values are discarded.
		dis.readByte();
		dis.readByte();
		dis.readByte();
		dis.readByte();
		this.questCount=checkCount(dis.readByte());
		this.questIds=new short[questCount];
		this.questStates=new byte[questCount];
		for(int j=0;j<questCount;j++)
		{
			this.questIds[j]=dis.readShort();
			this.questStates[j]=(byte)dis.readByte();
		}

		this.title=input.readString();
		this.title = this.title + "(" + kindLabel(langIndex) + ")";
		this.subtitle=input.readString();
		this.pointCount=checkCount(dis.readByte());
		this.pointTypes=new byte[pointCount];
		this.pointX=new int[pointCount];
		this.pointY=new int[pointCount];

		for(int k=0;k<pointCount;k++){
			this.pointTypes[k]=dis.readByte();
			this.pointX[k]=dis.readInt();
			this.pointY[k]=dis.readInt();
		}

	}
	
	/**
	 * Each index selects two consecutive characters of `labels`, from index*2 to index*2+2. A
	 * negative index, or one whose two-character slice would run past the end of the string,
	 * raises an `IOException`.
	 */
	private static String kindLabel(byte index) throws IOException
	{
		String labels = "单人双人三人团队精英世界送信每日每周节日       ";
		if (index < 0 || index * 2 + 2 > labels.length())
		{
			throw new IOException("quest kind out of range: " + index);
		}
		return labels.substring(index * 2, index * 2 + 2);
	}

	/**
	 * Count bytes are signed, so valid counts run from 0 to 127; a negative count is rejected so
	 * that no array is created with a negative size.
	 */
	private static byte checkCount(byte n) throws IOException
	{
		if (n < 0)
		{
			throw new IOException("negative count: " + n);
		}
		return n;
	}

	/**
	 * Drops the entry arrays and the quest-id pairs and sets `count` to 0. The header fields, the
	 * title, the frame arrays and the points are left as they are.
	 */
	void release()
	{
		this.types=null;
		this.names=null;
		this.durations=null;
		this.secondary=null;
		this.cooldowns=null;
		this.count=0;
		this.questIds=null;
		this.questStates=null;
	}

	public byte kind;
	
	public short questId;
	
	public byte questStep;
	
	public short startX;
	
	public short startY;
	
	public short lifetime;
	
	public byte count;
	
	public byte[] types;
	
	public String[] names;
	
	public short[] durations;
	
	public short[] frameA;
	
	public short[] frameB;
	
	public short[] frameC;

	public short[] cooldowns;

	public byte mode;
	
	public String title;
	
	public String subtitle;
	
	public byte pointCount;
	
	public byte[] pointTypes;
	
	public int[] pointX;
	
	public int[] pointY;
	
	byte langIndex;
	
	short[] secondary;
	
	private byte questCount;
	
	private short[] questIds;

	private byte[] questStates;

	public byte repeat;
	
}
