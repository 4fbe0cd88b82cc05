/*
 * Holds a typed table whose columns are strings, bytes, shorts, ints, longs or Bitmappers. It
 * keeps one flat array per type, and each row's cells of that type sit side by side in it. The
 * constructors turn the column type list into a slot number per column and a column count per
 * type. allocate or resize then sizes the arrays, and every accessor finds a cell at count × row +
 * slot in its type's array. read and readRow fill rows in column order, taking numbers from the
 * DataInputStream and strings and bitmaps from the PacketRecord. createConnection is a separate
 * static factory that picks a Resource by URL scheme.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.URL;

public final class RecordTable {

    /** 
     *the Data Colums are Stored using Arrys from different Sizes.
     * InProperity its will be decopuled and distribuated in seprates Arrys by forign key ( the index sharing)
     *
     */
    private byte[] byteColumns;
    /**
     * Row r of the short columns takes indices shortCount × r up to shortCount × r + shortCount −
     * 1, and the other typed arrays follow the same layout.
     */
    private short[] shortColumns;
    private int[] intColumns;
    private long[] longColumns;
    private String[] stringColumns;
    private Bitmapper[] bitmapColumns;
    /**
     * Column types: 0 string, 1 byte, 2 short, 3 int, 4 long, 5 bitmap
     */
    private byte types[]; 
    /**
     * Index of each column inside the array of its type
     */
    private byte columnIndex[];
    /**
     * Always equal to types.length, and the number of columns read, per row, from a stream.
     */
    private int columnCount;
    /**
     * Set by allocate and resize, and the row bound for read and the indexOf searches.
     */
    public int rowCount;
    /** 
     * The Count of Contained Column(container)
     */
    private byte byteCount;
    /**
     * Besides counting columns, each count is the row stride in its type's array.
     */
    private byte shortCount;
    private byte intCount;
    private byte bitmapCount;
    private byte longCount;
    private byte stringCount;

    /**
     * Leaves types, columnIndex and every array null, with all counts zero.
     */
    public RecordTable()
    {
       
       
    }

    /**
     * Builds the table from column types packed in 3 bits each
     */
    public RecordTable(long packed, int count) {

        // The first column takes the lowest three bits. packed 200 with count 3 gives types [0, 1,
        // 3]: a string, a byte and an int column.
        this(RecordTable.toBytes(packed, count));
    }

    /**
     *
     * @param bytes column types
     */
    public RecordTable(byte[] bytes)
    {   
        this.byteCount = 0;
        this.shortCount = 0;
        this.intCount =0;
        this.bitmapCount =0;
        this.longCount =0;
        this.stringCount=0;
        // The caller's array is kept by reference, so changing it later changes how read and
        // readRow parse rows.
        this.types = bytes ;
        this.columnIndex = new byte[bytes.length];
        this.columnCount = bytes.length;

        // Each column takes the next free slot among columns of its type. Types [3, 0, 3, 1] give
        // columnIndex [0, 0, 1, 0], with intCount 2, stringCount 1 and byteCount 1.
        for(int index = 0 ; index < this.columnCount; index++){
           
        // A type outside 0..5, such as 6 or 7 from a 3-bit pack, gets no slot: its columnIndex
        // stays 0 and no count grows.
        switch(this.types[index]) 
        {
                case 0:
                    {
                        this.columnIndex[index] = this.stringCount++;
                        break;
                    }

                case 1:
                    {
                        this.columnIndex[index] = this.byteCount++;
                        break;
                    }

                case 2:
                    {
                         this.columnIndex[index] = this.shortCount++;
                         break;
                    } 
                
                case 3:
                    {
                         this.columnIndex[index] = this.intCount++;
                         break;
                    } 
                case 4:
                    {
                         this.columnIndex[index] = this.longCount++;
                         break;
                    } 
                case 5:
                    {
                         this.columnIndex[index] = this.bitmapCount++;
                         break;
                    } 
            }
        }
   }
    
    public static Resource createConnection(String str) throws IOException 
    {
        // The scheme is the text before the first colon, so a string with no colon, or one
        // starting with a colon, is rejected with an IOException.
        int separatorIndex = str.indexOf(':');
        if(separatorIndex <= 0) {
            throw new IOException("Unknow Protocol");
        }
            String Scheme = str.substring(0, separatorIndex).toLowerCase();
        // The comparison is case-insensitive, and the full string, scheme included, is passed on.
        // "SMS:123" gives an SmsConnection with address "SMS:123". Any other scheme goes to
        // java.net.URL, whose MalformedURLException, an IOException, covers unknown protocols.
        return "socket".equals(Scheme)? new SocketTransport(str): ("sms".equals(Scheme)? new SmsConnection(str): new HttpTransport(new URL(str)));
    }
    
    private static byte[] toBytes(long packed, int count) {

        // Unpacks count 3-bit fields, lowest first, shifting packed right by three after each one.
        byte[] ret = new byte[count];
        for(int index = 0; index < count; index++){
            ret[index] = (byte)(7L & packed);
            packed >>= 3;
        }
        return ret;
    }
    
    public byte getByte(byte column, int row) 
    {
        // Example: with byteCount 2, row 3 and column slot 1, the index is 2 × 3 + 1 = 7.
        return this.byteColumns[this.byteCount * row + this.columnIndex[column]];
    }

    public long getLong(long column, int row) {

        // The long column number is cast to int before it indexes columnIndex.
        return this.longColumns[this.longCount * row + this.columnIndex[(int)column]];
    }

    public String getString(int column, int row) 
    {
        return  this.stringColumns[this.stringCount * row + this.columnIndex[column]];
    }

    public short getShort(short column, int row) {

       return  this.shortColumns[this.shortCount * row + this.columnIndex[column]];
    }

    public void setByte(byte column, int row, byte value) {

        this.byteColumns[this.byteCount * row + this.columnIndex[column]] = value;
    }
    
    public void setByteValue(byte column, int row, int value)
    {
        // Only the low 8 bits are kept, so 300 is stored as 44.
        this.byteColumns[this.byteCount * row + this.columnIndex[column]] = (byte)value;

    }

    /**
     * Replaces the arrays of every type that has columns, dropping all earlier contents, and must
     * come before any get, set or read. Types with no columns keep the array they had.
     */
    public void allocate(int rows)
    {

        this.rowCount = rows;

        if(byteCount > 0){
                this.byteColumns  = new byte[byteCount * rows];
        }
        
        if(shortCount > 0) {
            this.shortColumns = new short[shortCount * rows];
        }

        if(intCount > 0) {

            this.intColumns = new int[intCount * rows];
        }

        if(longCount > 0) {
            this.longColumns = new long[longCount * rows];
        }

        if(stringCount > 0) {
            this.stringColumns = new String[stringCount * rows];
        }

        if(bitmapCount > 0) {
          this.bitmapColumns = new Bitmapper[bitmapCount * rows] ; 
        }
    }

    public void setInt(int column, int row, int value) {

       // Like every setter, this needs allocate to have run for at least row + 1 rows.
       this.intColumns[this.intCount * row + this.columnIndex[column]] = value;
    }

    public void setString(int column, int row, String str) 
    {
        this.stringColumns[this.stringCount * row + this.columnIndex[column]] = str;
    }

    public void setLong(long column, int row, long value)
    {
        this.longColumns[this.longCount * row + this.columnIndex[(int)column]] = value;
    }

    /** 
     * read columns from stream
     * @param stream
     * @throws IOException
     */
    public void read(PacketRecord packetRecord, DataInputStream stream) throws IOException {

        
        // Cells are read row by row and then column by column, so the stream must list each row's
        // fields in the same type order. DataInputStream reads multi-byte numbers big-endian. A
        // column with an unknown type reads nothing.
        for(int inner_Row = 0; inner_Row < this.rowCount; ++inner_Row) 
        {
            for(int col = 0 ; col < this.columnCount; col++) 
            {
                switch(this.types[col]) 
                {
                    case 0:
                                         this.stringColumns[this.stringCount * inner_Row + this.columnIndex[col]] = packetRecord.readString();
                                         break;

                    case 1:
                                        this.byteColumns[this.byteCount * inner_Row + this.columnIndex[col]] = stream.readByte();
                                        break;
                            
                    case 2:
                                        this.shortColumns[this.shortCount * inner_Row + this.columnIndex[col]] = stream.readShort();
                                        break;
                        
                    case 3:
                                     this.intColumns[this.intCount * inner_Row + this.columnIndex[col]] = stream.readInt();
                                     break;
                    case 4:
                                     this.longColumns[this.longCount * inner_Row + this.columnIndex[col]] = stream.readLong();
                                     break;
                    case 5:
                                     this.bitmapColumns[this.bitmapCount * inner_Row + this.columnIndex[col]] = packetRecord.readObject();
                                     break;
                }
            }
        }
    }

    public void readRow(PacketRecord packetRecord, DataInputStream stream, int inner_Row) throws IOException {
    	// Fills only row inner_Row, reading the same per-column sequence as read does, and leaves
    	// the other rows untouched.
    	for(int col = 0 ; col < this.columnCount; col++) {

    		 switch(this.types[col]) {
    		 case 0:
                 this.stringColumns[this.stringCount * inner_Row + this.columnIndex[col]] = packetRecord.readString();
                 break;
                          
    		 case 1:
                 this.byteColumns[this.byteCount * inner_Row + this.columnIndex[col]] = stream.readByte();
                
    			break;
    		 case 2:
    			   this.shortColumns[this.shortCount * inner_Row + this.columnIndex[col]] = stream.readShort();
    			break;
    		 case 3:
                 this.intColumns[this.intCount * inner_Row + this.columnIndex[col]] = stream.readInt();
    			break;
    		 case 4:
                 this.longColumns[this.longCount * inner_Row + this.columnIndex[col]] = stream.readLong();
    			break;
    		 case 5:
                 this.bitmapColumns[this.bitmapCount * inner_Row + this.columnIndex[col]] = packetRecord.readObject();
    			break;
    		 }
    	}
    }

    public void setShortValue(short column, int row, int value) 
    {
        // The value is cut to 16 bits, so 70000 becomes 4464.
        this.shortColumns[this.shortCount * row + this.columnIndex[column]] = (short)value;
    }

    public void setShort(short column, int row, short value) 
    {
         this.shortColumns[this.shortCount * row + this.columnIndex[column]] = value;
    }

    public int getUnsignedByte(byte Id, int aDead) 
    {
        // Masking removes the sign extension, so a stored -1 is returned as 255.
        return 255 & this.byteColumns[this.byteCount * aDead + this.columnIndex[Id]];
    }

    public int getIntValue(int DeadId, int row) 
    {
        return this.intColumns[this.intCount * row + this.columnIndex[DeadId]];
    }

    /**
     * Returns the first row whose column holds the given value, or -1
     */
    public int indexOfShort(short id, int index)
    {
       // The stored short is sign-extended before the comparison, so a search for 40000 never
       // matches, while -25536 does.
       for(int rowIndex = 0; rowIndex < this.rowCount; rowIndex++) {
            if(index == this.shortColumns[this.shortCount * rowIndex + this.columnIndex[id]]) {
                return rowIndex;
            }
        }
        return -1;
    }

    /**
     * Re-size our Core Data Arrya
     */
    public void resize(int rows) {

        // Rows are contiguous blocks, so copying the first count × min(old, new) entries keeps the
        // leading rows. Growing leaves new rows zero or null. With intCount 2, five rows shrunk to
        // three copies six ints. Each type with columns must already have its array.
        int arg1 = Math.min(this.rowCount, rows); 
        
        if(this.byteCount > 0) {
            byte[] tmp01 = this.byteColumns;
            this.byteColumns = new byte[this.byteCount * rows];
            System.arraycopy(tmp01, 0, this.byteColumns, 0, this.byteCount * arg1);
        }
        if(this.shortCount > 0) {
            short[] tmp02 = this.shortColumns;
            this.shortColumns = new short[this.shortCount * rows];
            System.arraycopy(tmp02, 0, this.shortColumns, 0, this.shortCount * arg1);
        }
        if(this.intCount > 0) {
            int[] tmp03 = this.intColumns;
            this.intColumns = new int[this.intCount * rows];
            System.arraycopy(tmp03, 0, this.intColumns, 0, this.intCount * arg1);
        }

        if(this.longCount > 0) {
            long[] tmp04 = this.longColumns;
            this.longColumns = new long[this.longCount * rows];
            System.arraycopy(tmp04, 0, this.longColumns, 0, this.longCount * arg1);
        }
        if(this.stringCount > 0) {
            String[] tmp05 = this.stringColumns;
            this.stringColumns = new String[this.stringCount * rows];
            System.arraycopy(tmp05, 0, this.stringColumns, 0, this.stringCount * arg1);
        }
        if(this.bitmapCount > 0) {
            Bitmapper[] tmp06 = this.bitmapColumns;
            this.bitmapColumns = new Bitmapper[this.bitmapCount * rows];
            System.arraycopy(tmp06, 0, this.bitmapColumns, 0, this.bitmapCount * arg1);
        }

       // Updated only after every array has been replaced, so the copy lengths above use the old
       // row count.
       this.rowCount = rows;
    }

    public void decrementShort(short column, int row, int amount)
    {
        // The result wraps at 16 bits: -32768 minus 1 stores 32767.
        this.shortColumns[this.shortCount * row + this.columnIndex[column]] = (short)(this.shortColumns[this.shortCount * row + this.columnIndex[column]] - amount);

        return;
    }

    public int indexOfByte(byte column, int value)
    {
        for(int tmp = 0; tmp < this.rowCount; tmp++) {

            // The stored byte is sign-extended, so 200 never matches, while -56 finds the same
            // stored bits.
            if(value == this.byteColumns[tmp * this.byteCount + this.columnIndex[column]]) {
                return tmp;
            }
        }
        return -1;
    }
    
    public int indexOfInt(int column, int value)
    {
        for(int tmp = 0; tmp < this.rowCount; tmp++) {
            if(value == this.intColumns[tmp * this.intCount + this.columnIndex[column]]) {
                return tmp;
            }
        }
        return -1;
    }

    /**
     * Zeroes one int column across all rowCount rows, leaving the other int columns alone.
     */
    public void clearInt(int column) 
    {
        for(int tmp = 0; tmp < this.rowCount; tmp++){
            this.intColumns[tmp * this.intCount + this.columnIndex[column]] = 0;
        }

        return;
    }

   
}
