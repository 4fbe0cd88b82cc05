package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import g.Gamelet;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import stub.StubServer;

/**
 * Plays the Android host's part for the game under Robolectric: starts g.Gamelet, lets its frame
 * loop run on the main looper and draws the view each frame, and hands it touches, keys and text
 * typed into the open text-entry dialog. Everything else is the game's own code.
 */
public final class GameHost {

    public final Gamelet activity;
    public final View view;
    public final Bitmap screen;
    private final Canvas canvas;

    public GameHost() {
        // A new process: the data revision of an earlier game in this JVM would stay in the static
        // field while the save store starts empty, and the stand-in would then send no tables; the
        // shared renderer would stay bound to the earlier view's buffer.
        GameMain.dataRevision = 0;
        GameView.graphics = null;
        activity = Robolectric.buildActivity(Gamelet.class).setup().get();
        view = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        screen = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        canvas = new Canvas(screen);
    }

    /**
     * Runs n frames of 70 ms: the frame timer's message, then the draw it asks for. A few real
     * milliseconds pass each frame, so that the network thread's replies can arrive.
     */
    public void frames(int n) {
        for (int k = 0; k < n; k++) {
            ShadowLooper.idleMainLooper(70, TimeUnit.MILLISECONDS);
            view.draw(canvas);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** A touch at a point of the game's 320x480 screen: down, a frame, up, a frame. */
    public void tap(int x, int y) {
        float scale = Gamelet.getScreenDensity();
        touch(MotionEvent.ACTION_DOWN, x / scale, y / scale);
        frames(1);
        touch(MotionEvent.ACTION_UP, x / scale, y / scale);
        frames(1);
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    public void key(int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        frames(1);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        frames(1);
    }

    /** Types text into the open text-entry dialog and presses its OK button. */
    public void type(String text) {
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            throw new IllegalStateException("no text-entry dialog is open");
        }
        EditText field = findField(dialog.getWindow().getDecorView());
        field.setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        frames(1);
    }

    private static EditText findField(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int k = 0; k < ((ViewGroup) view).getChildCount(); k++) {
                EditText found = findField(((ViewGroup) view).getChildAt(k));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public File shot(File folder, String name) throws IOException {
        folder.mkdirs();
        File file = new File(folder, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Starts the stand-in server on a free port and points the game's login server at it. */
    public static java.net.ServerSocket startServer() {
        java.util.Random random = new java.util.Random();
        while (true) {
            try {
                java.net.ServerSocket server = StubServer.start(20000 + random.nextInt(12000));
                System.setProperty("unnamed.server.host", "127.0.0.1");
                System.setProperty("unnamed.server.port", "" + server.getLocalPort());
                return server;
            } catch (IOException e) {
                // that port is taken: try another
            }
        }
    }

    /** From the launch to the login menu: the sound prompt answered (sound off), the title tapped. */
    public LoginScreen loginMenu() {
        LoginScreen login = waitFor(LoginScreen.class, 4, 200);
        tap(160, 285);
        frames(3);
        tap(160, 240);
        frames(3);
        return login;
    }

    /**
     * Picks the login menu's entry with label k (0 quick play, 1 log in, 2 register), as a user
     * taps it: once to select it, once to confirm. Which row holds it depends on the menu layout
     * the game saved (setting 4945). The first run shows the network settings first, which are
     * closed with their back key before the entry is picked again.
     */
    public void menuEntry(LoginScreen login, int label) {
        int layout = GameView.readIntBytes(4945, 0);
        String labels = layout == 0 ? "0123456" : layout == 3 ? "13456" : "123456";
        int k = labels.indexOf((char) ('0' + label));
        tap(245, k * 40 + 218);
        tap(245, k * 40 + 218);
        frames(3);
        if (login.manager.guildPanel.sceneId == 69 && login.manager.guildPanel.visible) {
            tap(290, 460);
            frames(3);
            tap(245, k * 40 + 218);
            frames(3);
        }
    }

    /** Registers user/password through the menu's register form and waits for the server list. */
    public LoginScreen register(String user, String password) {
        LoginScreen login = loginMenu();
        menuEntry(login, 2);
        formField(0, user);
        formField(1, password);
        tap(160, 148);
        tap(160, 148);
        return login;
    }

    /** Fills row k of the register or log-in form with text through its text-entry dialog. */
    public void formField(int k, String text) {
        tap(160, k * 36 + 76);
        tap(160, k * 36 + 76);
        frames(2);
        type(text);
        frames(2);
    }

    /**
     * Runs frames until the condition holds; fails after max frames, and not before max x 30 real
     * milliseconds, so that a busy machine's network thread has the time it needs.
     */
    public void until(String what, java.util.function.BooleanSupplier condition, int max) {
        long end = System.currentTimeMillis() + max * 30L;
        for (int k = 0; k < max || System.currentTimeMillis() < end; k++) {
            if (condition.getAsBoolean()) {
                return;
            }
            frames(1);
        }
        throw new AssertionError(what + " not reached after " + max + " frames");
    }

    /**
     * Runs frames until the top layer (the scene painted last) is of the given class and in the
     * given state; fails after max frames.
     */
    public <T extends Scene> T waitFor(Class<T> type, int sceneId, int max) {
        for (int k = 0; k < max; k++) {
            frames(1);
            if (type.isInstance(Scene.current) && Scene.current.sceneId == sceneId) {
                return type.cast(Scene.current);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " in state " + sceneId + " after " + max
                + " frames; top is " + Scene.current + (Scene.current == null ? "" : " state " + Scene.current.sceneId));
    }

    /** From the launch into the world: quick play, the first server, quick start; the map when it shows. */
    public GameState world() {
        LoginScreen login = loginMenu();
        menuEntry(login, 0);
        until("server list", () -> login.sceneId == 6, 200);
        tap(160, 112);
        tap(160, 112);
        GameState map = login.manager.mainPanel;
        until("the map", () -> map.sceneId == 1 && map.isCurrent(), 300);
        return map;
    }

    /** Taps option k of the open choice grid (three a row) twice: once to select it, once to confirm it. */
    public void choose(int k) {
        int x = 160 + (k % 3 - 1) * 90;
        int y = 182 + k / 3 * 34 + 17;
        tap(x, y);
        tap(x, y);
        frames(3);
    }

    /** Digit 5 on the map lists the players nearby; the other player's row is picked and its menu opened (9; 36 while the own stall is open). */
    public void playerMenu(GameMain game, String name) {
        until(name + " on the map", () -> java.util.Arrays.stream(game.mainPanel.units)
                .anyMatch(u -> u.state == 1 && name.equals(((Pet) u).name)), 200);
        key(12);
        until("the player list", () -> game.guildPanel.sceneId == 31 && game.guildPanel.visible, 100);
        int row = 0;
        while (!name.equals(game.guildPanel.playerTable.getString(1, row))) {
            row++;
        }
        for (int k = 0; k <= row; k++) {
            key(20);
        }
        key(23);
        until("the player's menu", () -> (game.friendPanel.sceneId == 9 || game.friendPanel.sceneId == 36)
                && game.friendPanel.visible, 50);
    }

    /** Registers user (password pw), picks the first server and the character list's empty slot: the creation page. */
    public LoginScreen creationPage(String user) {
        LoginScreen login = register(user, "pw");
        until("server list", () -> login.sceneId == 6, 200);
        tap(160, 112);
        tap(160, 112);
        until("character list", () -> login.sceneId == 7, 200);
        tap(80, 220);
        tap(80, 220);
        until("creation", () -> login.sceneId == 8, 50);
        return login;
    }

    /** Back keys until the map has the keys again. */
    public void back(GameState map) {
        for (int k = 0; k < 6 && !map.isCurrent(); k++) {
            key(4);
            frames(3);
        }
        if (!map.isCurrent()) {
            throw new AssertionError("the map has not the keys after the back keys; top is " + Scene.current);
        }
    }

    /** Moves the open list's cursor down k rows (key 20) and confirms that row (key 23). */
    public void confirmRow(int k) {
        for (int n = 0; n < k; n++) {
            key(20);
        }
        key(23);
    }

    /** A chat line from the other player (16833): type (1 private, 2 the local channel, 5 the team); target; text; confirmed. */
    public static PacketBuffer say(int type, int target, String text) {
        PacketBuffer p = new PacketBuffer(16833);
        p.writeByte(type);
        p.writeInt(target);
        p.writeString(text);
        p.writeByte(0);
        return p;
    }

    /** The game's #, its 地 tab, 菜单 on the line there once it has come: the chat popup (ChatScreen 52). */
    public ChatScreen chatPopup(GameState map) {
        ChatScreen chat = map.manager.shopPanel;
        key(18);
        until("the channels", () -> chat.sceneId == 59 && chat.isCurrent(), 20);
        tap(143, 50);
        for (int k = 0; k < 30 && chat.sceneId != 52; k++) {   // 菜单 once the line is there
            frames(10);
            key(5);
        }
        until("the popup", () -> chat.sceneId == 52, 20);
        return chat;
    }

    /** The other player says text on the local channel; the chat popup on his line. */
    public ChatScreen chatPopup(GameState map, OtherPlayer other, String text) throws IOException {
        other.send(say(2, other.charId, text));
        return chatPopup(map);
    }

    /** 社交 (the main menu, its option 4) and its option k: the page (CharacterMenuPanel state scene) once it shows. */
    public CharacterMenuPanel socialPage(GameState map, int k, int scene) {
        CharacterMenuPanel menu = map.manager.guildPanel;
        key(5);
        choose(4);
        choose(k);
        until("the social page " + scene, () -> menu.sceneId == scene && menu.visible, 100);
        return menu;
    }

    /** On the stall page: 摆摊 opens the stall (the map's stall marker); the map's stall menu (CMP 87) closes it. */
    public void openAndCloseStall(GameState map) {
        CharacterMenuPanel menu = map.manager.guildPanel;
        key(5);
        until("the stall marker", () -> (map.playerPet.flags & 2) != 0, 100);
        until("the map", () -> map.isCurrent() && !menu.visible, 50);
        key(5);
        until("the stall menu", () -> menu.sceneId == 87 && menu.visible, 50);
        key(20);
        key(5);
        until("closed", () -> (map.playerPet.flags & 2) == 0, 100);
    }
}
