package unnamed;

/**
 * Layer 4: the message and confirm box, the server notice and the "waiting for the server" box.
 * Answers reach the screens as keys on the next frame: 196608 + id when box id is confirmed,
 * 262144 + id for its second answer, and 327680 + id when the server answers the request sent with
 * wait-id id, with the result code in manager.pendingCommand (0 for success).
 */
public final class MenuScreen extends Scene {

    public StringUtil messageTexts;
    public int pendingKey = 268435455;
    /** The id of the open box (of the waiting box: the wait-id of its request), -1 for a text without id. */
    public int dialogId = -1;
    /** Messages queued while a screen is busy, shown by the map one at a time. */
    public int pendingCount;
    public int queuedCount;
    private int[] pendingIds = new int[16];
    private String[] pendingTexts = new String[16];
    private int[] pendingButtons = new int[16];
    private String[] queuedTexts = new String[16];
    private String[] lines;
    private boolean buttons;
    private boolean secondButton;
    private int noticeTicks;
    private int waitId = -1;
    String replyText = "";
    private Scene waitScene;
    private int waitValue;
    private int waitArg;
    /** The screen a successful answer moves on, once the answer's key has reached the screen that asked. */
    private Scene switchScene;
    private int switchValue;
    /** Retry and error counters of the login dialogs; the login menu starts them again at 0. */
    public int retryCount;
    public int errorCount;

    public MenuScreen(GameMain manager) {
        super((byte) 4, 0x10000, manager);
    }

    /** Opens box id with its message; text (or nothing) replaces "[0]" in it, or stands alone when the table has none. */
    public void show(int id, String text, int a, int b) {
        String message = messageTexts == null ? "" : messageTexts.get(id);
        if (message.length() == 0) {
            message = text == null ? "" : text;
        } else {
            message = StringUtil.format(message, new String[]{text == null ? "" : text});
        }
        open(id, message, a == 1, b == 1, 0);
    }

    /** Queues box id for the map to show when it is free; a full queue drops the oldest. */
    public void queuePending(int id, String text, int a, int b) {
        if (pendingCount == pendingIds.length) {
            nextPendingSlot();
        }
        pendingIds[pendingCount] = id;
        pendingTexts[pendingCount] = text;
        pendingButtons[pendingCount++] = a << 1 | b;
    }

    public void nextPending() {
        int id = pendingIds[0];
        String text = pendingTexts[0];
        int buttons = pendingButtons[0];
        nextPendingSlot();
        show(id, text, buttons >> 1, buttons & 1);
    }

    private void nextPendingSlot() {
        pendingCount--;
        System.arraycopy(pendingIds, 1, pendingIds, 0, pendingCount);
        System.arraycopy(pendingTexts, 1, pendingTexts, 0, pendingCount);
        System.arraycopy(pendingButtons, 1, pendingButtons, 0, pendingCount);
    }

    /** Queues a plain text for the map to show when it is free. */
    public void queueText(String text) {
        if (queuedCount == queuedTexts.length) {
            nextQueuedSlot();
        }
        queuedTexts[queuedCount++] = text;
    }

    public void nextQueued() {
        String text = queuedTexts[0];
        nextQueuedSlot();
        showText(text);
    }

    private void nextQueuedSlot() {
        queuedCount--;
        System.arraycopy(queuedTexts, 1, queuedTexts, 0, queuedCount);
    }

    /** A plain message with an OK button; '|' separates lines. */
    public void showText(String text) {
        open(-1, text, true, false, 0);
    }

    /** A server notice: it closes itself after about three seconds, or when confirmed. */
    public void showNotice(String text) {
        open(-1, text, true, false, 40);
    }

    /**
     * The waiting box for the request sent with wait-id requestId: when it succeeds, target goes to
     * state value; when it is refused, box arg (the id after the wait-id, as 144/145) tells so.
     */
    public void showWaiting(int requestId, Scene target, int value, int arg) {
        waitId = requestId;
        waitScene = target;
        waitValue = value;
        waitArg = arg;
        open(requestId, "...", false, false, 0);
    }

    /**
     * The status of the answer to the request in flight, which the waiting screen reads as
     * pendingCommand (its text through showError), or a status the tunnel reports, shown at once.
     */
    public void showMessage(byte status, String text) {
        if (waitId != -1) {
            int id = waitId;
            waitId = -1;
            manager.pendingCommand = status;
            dismiss();
            if (status == 0) {
                if (waitScene != null && waitValue != -2) {
                    switchScene = waitScene;
                    switchValue = waitValue;
                    manager.dirtyFlag = true;
                }
            } else if (waitArg > 0) {
                show(waitArg, text, 1, 0);
            }
            replyText = text;
            pendingKey = 327680 + id;
        } else if (text.length() > 0) {
            showText(text);
        }
    }

    /** Replaces the text of the open box, such as the progress of the request in flight. */
    public void showStatus(int status, String text) {
        lines = StringUtil.split(text, '|');
    }

    /** Shows the text the server sent with the last refused request. */
    public void showError() {
        showText(replyText);
    }

    public void dismiss() {
        lines = null;
        requestHide();
    }

    private void open(int id, String text, boolean withButtons, boolean withSecond, int ticks) {
        dialogId = id;
        lines = StringUtil.split(text, '|');
        buttons = withButtons;
        secondButton = withSecond;
        noticeTicks = ticks;
        requestShow();
    }

    @Override
    public void paint(Renderer g) {
        if (lines == null) {
            return;
        }
        int rows = 0;
        byte[][] wrapped = new byte[lines.length][];
        for (int k = 0; k < lines.length; k++) {
            wrapped[k] = StringUtil.wrapLines(lines[k], 260, 8);
            rows += Math.max(1, wrapped[k][0]);
        }
        int h = rows * 24 + 20;
        int y = 240 - h / 2;
        g.setColor(0x202848);
        g.fillRoundRect(20, y, 280, h, 8, 8);
        g.setColor(0xe0c060);
        g.strokeRoundRect(20, y, 280, h, 8, 8);
        g.setColor(0xffffff);
        int row = y + 10;
        for (int k = 0; k < lines.length; k++) {
            int start = 0;
            for (int n = 1; n <= wrapped[k][0]; n++) {
                g.drawString(lines[k].substring(start, start + wrapped[k][n]), 160, row, 17);
                start += wrapped[k][n];
                row += 24;
            }
            if (wrapped[k][0] == 0) {
                row += 24;
            }
        }
        if (!buttons) {
            return;
        }
        GameMain.drawLeftSoftKey("\u786e\u5b9a", 0xffffff, 0);
        if (secondButton) {
            GameMain.drawRightSoftKey("\u53d6\u6d88", 0xffffff, 0);
        }
        addButton(5, 20, y, 280, h);
        GameMain.addBottomSoftKeyZones(443, true);
        if (noticeTicks > 0 && --noticeTicks == 0) {
            dismiss();
            return;
        }
        switch (GameView.pressedKey) {
            case 5:
            case 23:
                answer(196608);
                break;
            case 4:
                answer(secondButton ? 262144 : 196608);
                break;
            default:
                break;
        }
    }

    private void answer(int base) {
        dismiss();
        if (dialogId != -1) {
            pendingKey = base + dialogId;
        }
    }

    /**
     * The screen that sent a request handles its answer's key in the state it asked from (such as
     * the main menu marking where a page was opened from); only then does the answer's screen
     * change, one frame later.
     */
    @Override
    public boolean changeScene() {
        if (switchScene != null) {
            if (pendingKey == 268435455) {
                switchScene.setPendingScene(switchValue);
                switchScene = null;
            } else {
                manager.dirtyFlag = true;
            }
        }
        return super.changeScene();
    }

    @Override
    protected int resolveScene(int target) {
        return target;
    }
}
