/*
 * Keeps numbered byte records in a SharedPreferences file named by the counter key. The int stored
 * under the key itself holds the highest id handed out, and each record sits under the key
 * followed by its id, encoded as lowercase hex. append raises the count and stores the record, and
 * load decodes it back.
 */
package unnamed;

import android.content.SharedPreferences;

import g.Gamelet;

/**
 *  The Variable Conter using the Shared Preferences
 */
public final class PrefCounter 
{
    private String key;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private int count;

    /**
     * Reads the stored count, using -1 as the absent marker; a fresh file gets 0 written and
     * committed, so the first append returns id 1.
     */
    PrefCounter(String CounterName) 
    {
        this.key = CounterName;
        this.prefs = Gamelet.instance.getSharedPreferences(this.key, 0);
        this.editor = this.prefs.edit();
        count = 0;
        int n = prefs. getInt(key, -1);
        if(n < 0) {
            editor.putInt(key, 0);
            editor.commit();
        } else count = n;
    }

    public static PrefCounter open(String name) {
        return new PrefCounter(name);
    }
    /** Hex digits used to encode records as strings */
    private static String hexDigits = "0123456789abcdef";

    /**
     * Each byte becomes two hex digits, high nibble first. A negative byte is sign-extended to
     * int, but masking with 0xf after the shift still keeps only its own nibbles, so -1 gives
     * "ff".
     */
    private static String toHex(byte[] data, int offset, int length) 
    {
        StringBuilder stringBuilder = new StringBuilder();
        for(int b_index = offset, e_index = offset + length; b_index < e_index; ++b_index) {
            stringBuilder.append(hexDigits.charAt((data[b_index] >>> 4) & 0xf));
            stringBuilder.append(hexDigits.charAt(data[b_index] & 0xf));
        }
        return stringBuilder.toString();
    }

    /**
     * A null string gives an empty array. The length is halved, so an odd trailing character is
     * ignored. A pair that fails to parse leaves 0 in its slot. parseShort("ff", 16) is 255, which
     * the byte cast turns into -1.
     */
    private static byte[] fromHex(String src) 
    {
        if(src == null) return new byte[0];
        int src_len = src.length() >> 1;
        byte[] result = new byte[src_len]; 
        for (int i = 0; i < src_len; ++i)
            try {
                result[i] = (byte)Short.parseShort(src.substring(i << 1, (i+1) << 1), 16);
        } catch (Exception ex) {
                  String ss= src.substring(i << 1, (i+1) << 1);
        }
        return result;
    }

    public int getCount() 
    {
        return this.count;
    }
    /**
     * Appends a new record and returns its id.
     */
    public int append(byte[] data, int offset, int length) 
    {
        ++this.count;
        this.editor.putInt(this.key, this.count);
        this.store(this.count, data, offset, length);
        return this.count;
    }
    /**
     * remove Specified Record From Shared Preferences
     */
    public void remove(int recordId)
    {
        // The removal is only staged in the editor and reaches storage with the next commit, such
        // as the one store issues. The count is left as it is, so ids are not reused.
        editor.remove(key + recordId);
       
    }
    /**
     *  Store Records in the PrefStore
     */
    public void store(int recordId, byte[] data, int offset, int length) 
    {
        // With key "save", record 3 is written under "save3".
        editor.putString(key + recordId, toHex(data, offset, length));
        editor.commit();
        
    }
    /**
     * Get Current Max Size our Conatiner Can hold.
     */
    public int getMaxSize() 
    {
        // This is Integer.MAX_VALUE.
        return 2147483647;
    }
    /**
     *  Load Record By SpicificIndex
     */
    public byte[] load(int recordId)
    {
        // The contains check lets an absent record give null, while a stored empty record gives an
        // empty array.
        return prefs.contains(key + recordId) ? fromHex(prefs.getString(key + recordId, null)) : null;
    }
}
