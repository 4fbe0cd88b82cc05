/*
 * Keeps two caches of loaded resources, keyed by int and tagged with one type taken from the high
 * bits of the constructor argument. The first is a fixed list of keys that were asked for but
 * could not be found, which `save()` writes out. The second is a ring of `size` slots holding
 * loaded values under 16-bit keys. Lookups check the ring first and, unless the cache is lazy,
 * read from `GameMain.saveStore`. `load()` fills the ring from a packet stream and removes each
 * arriving key from the list of keys not found.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class IndexedCache {
	/**
	 * The constructor decodes `k` into fields. For example, with `k = 0x20000A05`, `typeBits` is
	 * `0x20000000`, bit 0 sets `useIndex`, `capacity = (0xA05>>1)&0x7f = 2`, and `size = 0x0A =
	 * 10`. `clear()` then marks every pending-key slot empty with -1.
	 */
	public IndexedCache(int k,boolean b1)
	{
		useIndex = true;
		typeBits=k&0x70000000;
		capacity = (byte)(k >> 1 & 0x7f);
		count=0;
		keys=new int[capacity];
		useIndex=(k&1)==1;
		size = (byte)(k >> 8 & 0xff);
		shortKeys=new short[size];
		values=new Object[size];
		lazy=b1;
		clear();
	}
	
	/**
	 * Returns a cached value whose 16-bit key matches and whose value is non-null. If there is
	 * none and the cache is not lazy, it tries `loadEntry`; any exception from that load is
	 * ignored and treated as a miss.
	 */
	public Bitmapper getOrLoad(int key,Bitmapper df)
	{
		for(int i=0;i<size;i++)
		{
			if(shortKeys[i]==(short)key&&values[i]!=null)
			{
				return (Bitmapper)values[i];
			}
		}
		if(!lazy)
		{
			try
			{
				int slot=loadEntry(key);
				if(slot>=0)
				{
					return (Bitmapper)values[slot];
				}
			}
			catch(Exception _ex){
				
			}
		}
		// On a miss the key is recorded as pending so `save()` reports it, and the caller's
		// fallback `df` is returned.
		addKey(key);
		return df;
	}
	
	public void clear()
	{
		for(int i=0;i<capacity;i++)
		{
			keys[i]=-1;
		}
		count=0;
	}
	/**
	 * Does nothing for a key already pending or when all `capacity` slots are used. Otherwise it
	 * fills the first slot holding a negative value and sets the shared `clean` flag to false.
	 */
	void addKey(int k)
	{
		
			if(count<capacity)
			{
				for(int i=0;i<capacity;i++)
				{
					if(keys[i]==k) return;
				}
				for(int i=0;i<capacity;i++)
				{
					if(keys[i]<0)
					{
						keys[i]=k;
						count++;
						clean = false;
						return;
					}
				}		
			}
			else
			{
				count = capacity;
			}
			
	}
	/**
	 * Each entry is an int key, an int offset and an unsigned short length. With `useIndex`, a
	 * length of 0 means the data lives in `saveStore` at that offset, and a length above 0 means
	 * that many bytes follow in `input`. Without `useIndex`, only entries with a length above 0
	 * carry inline data.
	 */
	public void load(PacketRecord input,DataInputStream dis,int entries) throws IOException
	{
		for(int e=0;e<entries;e++)
		{
			int key=dis.readInt();
			this.removeKey(key);
			int recOff = dis.readInt();
			int recSize = dis.readUnsignedShort();
			Object item = null;
			if(useIndex)
			{
				if(recSize==0)
				{
					// An offset of 0 with a length of 0 carries no data, so the entry is dropped
					// without becoming pending.
					if(recOff==0) continue;
					// This skips to the next entry, so the entries still left in dis are read.
					if(!lazy&&contains(key)) continue;
					switch(typeBits)
					{
						default:
							break;
						case 536870912:
						case 805306368:
						case 1342177280:
							item = GameMain.saveStore.readBitmap(typeBits | key, recOff);
							break;
						case 1073741824:
							item = GameMain.saveStore.openStream(typeBits | key, recOff);
							break;
					}
				}
				else
				{
					switch(typeBits)
					{
						default:
							break;
						case 536870912:
						case 805306368:
						case 1342177280:
							item = input.readBlock(GameMain.saveStore, typeBits | key, recSize);
							break;
						case 1073741824:
							item = input.readStream(GameMain.saveStore, typeBits | key, recSize);
							break;
					}
				}
			}
			else
			{
				if(recSize > 0)
				{
					switch(typeBits)
					{
						default:
							break;
						case 536870912:
						case 805306368:
						case 1342177280:
							item = input.readObject();
							break;
						case 1073741824:
							item = dis;
							break;
					}
				}
			}
			// Nothing could be read, so the key goes back on the pending list.
			if(item==null)
			{
				addKey(key);
			}
			else
			{
				// Every slot already holding this 16-bit key is cleared first, so the new value is
				// the only match. It then takes the next ring slot, which overwrites the oldest
				// entry once all slots are full.
				evict(key);
				shortKeys[nextSlot]=(short)key;
				switch(typeBits)
				{
					default:
						break;
					case 536870912:
					case 805306368:
					case 1342177280:
						values[nextSlot]=item;
						break;
					case 1073741824:
						DataInputStream dis2 = (DataInputStream)item;
						TileData ops = new TileData();
						ops.load(dis2,0);
						values[nextSlot]=ops;
						dis2.close();
						break;
				}
				nextSlot++;
				nextSlot%=size;
			}
		}
	}
	/**
	 * Writes nothing when no keys are pending. Otherwise it writes the count, the type bits, and
	 * then a key and the `saveStore` checksum for each non-negative slot, in slot order.
	 */
	public void save(PacketBuffer output)
	{
		if(count<=0)
		{
			count=0;
		}
		else
		{
			output.writeByte(count);
			output.writeInt(typeBits);
			for(int i=0;i<capacity;i++)
			{
				if(keys[i]>=0)
				{
					output.writeInt(keys[i]);
					output.writeInt(GameMain.saveStore.lookupCrc(typeBits|keys[i]));
				}
			}
		}
		
	}
	
	/**
	 * Clears only the first matching slot; the `count > 0` test keeps `count` from dropping below
	 * zero.
	 */
	public void removeKey(int k)
	{
		
			if(count>0)
			{
				for(int i=0;i<capacity;i++)
				{
					if(keys[i]==k)
					{
						keys[i]=-1;
						count--;
						return;
					}
				}
			}
			else
			{
				count = 0;
			}
			
	}
	
	/**
	 * Matches on the key cast to short, so the keys 65537 and 1 clear the same slots.
	 */
	public void evict(int k)
	{
		for(int i=0;i<size;i++)
		{
			if(shortKeys[i]==(short)k)
			{
				shortKeys[i]=0;
				values[i]=null;
			}
		}
	}
	
	/**
	 * Uses the same 16-bit match as `get()`, and ignores slots whose value is null.
	 */
	public boolean contains(int k)
	{
		for(int i=0;i<size;i++)
		{
			if(shortKeys[i]==(short)k&&values[i]!=null)
			{
				return true;
			}
		}
		return false;
	}
	
	public Object get(int key)
	{
		for(int i=0;i<size;i++)
		{
			if(shortKeys[i]==(short)key&&values[i]!=null)
			{
				return values[i];
			}
		}
		if(!lazy)
		{
			try
			{
				int slot=loadEntry(key);
				if(slot>=0)
				{
					return values[slot];
				}
			}
			catch(Exception _ex){
				
			}
		}
		addKey(key);
		return null;
	}
	
	/**
	 * Reads from `saveStore` at offset 0 and stores the result in the next ring slot. It returns
	 * that slot's index, or -1 when the type bits match no case or the store returns null. Streams
	 * are parsed into `TileData` and closed before the method returns.
	 */
	int loadEntry(int key) throws IOException
	{
		
		Object item= null;
		
		switch(typeBits)
		{
			default:
				break;
			case 536870912:
			case 805306368:
			case 1342177280:
				item=(Object) GameMain.saveStore.readBitmap(typeBits|key, 0);
				break;
			case 1073741824:					
				item=(Object) GameMain.saveStore.openStream(typeBits|key, 0);
				break;
		}
		if(item==null){
			return -1;
		}
		int slot = nextSlot;
		shortKeys[nextSlot]=(short)key;
		switch(typeBits)
		{
			default:
				break;
			case 536870912:
			case 805306368:
			case 1342177280:
				values[nextSlot]=item;
				break;
			case 1073741824:
				DataInputStream dis2 = (DataInputStream)item;
				TileData ops = new TileData();
				ops.load(dis2,0);
				values[nextSlot]=ops;
				dis2.close();
				break;
		}
		nextSlot++;
		nextSlot%=size;
		return slot;
	}
	
	/**
	 * Shared by all instances; it is set to false when any key becomes pending and is not set back
	 * to true anywhere in this class.
	 */
	public static boolean clean = true;
	
	public int count;
	private int[] keys;
	
	private short[] shortKeys;
	
	private Object[] values;
	
	private byte nextSlot;
	
	private byte capacity;
	
	private int typeBits;
	
	private boolean useIndex;
	
	private byte size;
	
	private boolean lazy;
	
	public static Bitmapper defaultValue = Bitmapper.create(10,10);
}
