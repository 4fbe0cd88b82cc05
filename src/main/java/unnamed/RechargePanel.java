/*
 * Paints a full-screen page listing the rows of the last list record, with the row at the cursor
 * highlighted and the detail text below them. The up and down keys move the cursor and the Back
 * key hides the page; the read methods only replace the data, and the next frame's paint shows it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The page the 16651 query opens (GameMain.petPanel): the list the server sends in record 16651
 * (a u8 row count, then per row an int id and a name) and the detail text of record 16653.
 */
public final class RechargePanel extends Scene {

    private RecordTable list = new RecordTable(new byte[]{3, 0});
    private String detail = "";
    private int cursor;

    public RechargePanel(GameMain manager) {
        super((byte) 1, 0x11000, manager);
    }

    public void readPetList(PacketRecord record, DataInputStream stream) throws IOException {
        list.allocate(stream.readUnsignedByte());
        list.read(record, stream);
        // A new list may be shorter than the old one, so the cursor goes back to the first row.
        cursor = 0;
    }

    public void readPetDetail(PacketRecord record, DataInputStream stream) throws IOException {
        detail = record.readString();
    }

    @Override
    public void paint(Renderer g) {
        g.setColor(0x101830);
        g.fillRect(0, 0, 320, 480);
        // Rows sit 26 pixels apart from y 20, so row 13 lands at 358 and row 14 at 384, past the
        // detail line at 380.
        for (int row = 0; row < list.rowCount; row++) {
            g.setColor(row == cursor ? 0xffe080 : 0xffffff);
            g.drawString(list.getString(1, row), 20, 20 + row * 26, 20);
        }
        g.setColor(0xc0c0c0);
        g.drawString(detail, 20, 380, 20);
        GameMain.drawRightSoftKey("\u8fd4\u56de", 0xffffff, 0);
        GameMain.addBottomSoftKeyZones(443, true);
        // 19 and 20 are Android's d-pad up and down key codes, and 4 is its Back key.
        switch (GameView.pressedKey) {
            case 19:
                cursor = GameView.prevIndex(cursor, list.rowCount, true);
                break;
            case 20:
                cursor = GameView.nextIndex(cursor, list.rowCount, true);
                break;
            case 4:
                requestHide();
                break;
            default:
                break;
        }
    }

    @Override
    protected int resolveScene(int target) {
        return target;
    }
}
