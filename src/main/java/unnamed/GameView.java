/*
 * Hosts the game on an Android view. A FrameTimer tick calls updateScene, which queues the next
 * tick 70 ms later, and the following invalidate leads to onDraw. There GameMain updates focus and
 * renders into a 320x480 offscreen bitmap, which is then scaled onto the screen. Touch, fling and
 * key callbacks write static input fields, which onDraw latches into pressedKey once per frame and
 * then clears; touch positions are scaled into bitmap space so Scene.current can map them to
 * button ids. The class also keeps a 1024-byte save area addressed by packed offsets and persisted
 * through PrefCounter, plus degree-based sine tables and small math helpers.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import g.Gamelet;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

public final class GameView extends View implements android.view.GestureDetector.OnGestureListener, android.view.View.OnTouchListener {
    private FrameTimer timer;
    /**
     * Drawing target for every static draw helper; on the first frame onDraw points it at the
     * offscreen bitmap's renderer.
     */
    public static Renderer graphics;
    public static final TextMetrics font;
    public static boolean touched;
    /**
     * Key seen by scenes during the current frame, copied from keyPressed at the start of onDraw;
     * 268435455 (0xfffffff) means no key.
     */
    public static int pressedKey;
    public static int frameCount;
    public static boolean fullScreen;
    private static SoundClip music;
    /**
     * Save area, 1024 bytes once loadData has run; offsets into it pack a byte position in the
     * upper bits and a field width in the low 4 bits.
     */
    private static byte memory[];
    private static Bitmapper bufferBitmap;
    private static Renderer bufferGraphics;
    private static Random random;
    public static int touchX;
    public static int touchY;
    private static int sinTable[];
    private static int tanTable[];
    private static boolean exitRequested;
    public static int soundLevel;
    private static boolean musicReady;
    private static boolean musicActive;
    /**
     * Frames since the last input; key, touch and fling handlers reset it, and onDraw counts it
     * up.
     */
    private static int idleTicks;
    public static boolean exitOnBack;
    /**
     * Press waiting for the next frame; onDraw moves it to pressedKey and clears it, so one press
     * is seen for exactly one frame.
     */
    private static int keyPressed;
    /**
     * Button or key of the current press; cleared together with releasedKey after the frame that
     * sees a release.
     */
    public static int actionKey;
    private static int releasedKey;
    private GestureDetector gestures;
    /**
     * Display density from Gamelet. Touch coordinates are multiplied by it and the bitmap is drawn
     * scaled by its inverse, so both sides share the same 320x480 space.
     */
    private float scale;
    private android.graphics.Matrix scaleMatrix;
    /**
     * Key codes picked by fling direction in 45-degree sectors; they match Android's D-pad codes
     * for left, up, right and down. The ninth entry repeats left for an angle of exactly pi.
     */
    private static int flingKeys[];
    private GameMain sceneManager;

    public static int clamp(int n, int min, int max) {
        return n < min ? min : n > max ? max : n;
    }

    /**
     * Steps forward; past the end it wraps to 0 or stays at total - 1. nextIndex(4, 5, true) is 0,
     * and with wrap false it is 4.
     */
    public static int nextIndex(int index, int total, boolean wrap) {
        index++;
        int result = index;
        if (index >= total) {
            if (wrap) {
                result = 0;
            } else {
                result = total - 1;
            }
        }
        return result;
    }

    /**
     * Integer square root of n shifted left by 20 bits, which is sqrt(n) with 10 fraction bits: n
     * = 4 gives sqrt(4194304) = 2048, that is 2.0 times 1024. n must stay below 2^43 for the shift
     * to keep all its bits.
     */
    public static final long isqrt(long n) {
        long op = n << 20L;
        long res = 0L;
        long one = 0L;
        for (int i = 0; i < 32; i++) {
            res <<= 1L;
            // Brings the next two bits of op down into the running remainder, as in long-hand
            // square root.
            one = (one << 2) + (op >>> 62);
            op <<= 2L;
            // If 2*res+1 fits in the remainder, it is subtracted and the next result bit is set.
            long trial = (res << 1) + 1L;
            if (trial <= one) {
                one -= trial;
                res++;
            }
        }
        return (int) res;
    }

    static {
        font = new TextMetrics(20);
        soundLevel = 100;
        flingKeys = (new int[]{21, 19, 19, 22, 22, 20, 20, 21, 21});
    }

    public static void requestExit() {
        exitRequested = true;
    }

    public void pressKey(int key) {
        keyPressed = key;
        actionKey = key;
        idleTicks = 0;
    }

    /**
     * Uses only the position part of the packed offset and ignores writes at or past 1024.
     */
    public static void setMemoryByte(byte value, int offset) {
        int index = offset >> 4;
        if (index < 1024) {
            memory[index] = value;
        }
    }

    protected void onTouchDown(int x, int y) {
        idleTicks = 0;
        touchX = x;
        touchY = y;
        touched = true;
        // A touch starts with no key; only a button hit below replaces actionKey.
        keyPressed = 268435455;
        actionKey = 268435455;
        // Status 1 is stored as the scene's touchState, marking a press.
        int key = Scene.current.buttonAt(x, y, (byte) 1);
        if (key != 268435455) {
            actionKey = key;
        }
    }

    public static void drawImage(Bitmapper image, int x, int y, int angle) {
        graphics.drawSpriteTransformed(image, x, y, 20, angle);
    }

    public static void drawRegion(Bitmapper image, int destX, int destY, int srcX, int srcY, int w, int h) {
        graphics.clipRect(destX, destY, w, h);
        graphics.drawSprite(image, destX - srcX, destY - srcY, 20);
        // Only a w by h window at the destination is drawn, with the image shifted so (srcX, srcY)
        // lands on (destX, destY); the full 320x480 clip is then restored.
        graphics.clipRect(0, 0, 320, 480);
    }

    /**
     * Does nothing while the sound level is 0. Otherwise the current clip is released first, and
     * the new one is kept in music only when prepare and play both succeed; an exception leaves
     * music null.
     */
    public static void playMusic(SoundClip sound) {
        boolean ok = false;
        if (soundLevel != 0) {
            stopMusic();
            if (sound != null) {
                try {
                    if (sound.prepare()) {
                        ok = sound.play();
                        if (ok) {
                            music = sound;
                            musicReady = true;
                            musicActive = false;
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Reads, in this order, 91 sine values for 0..90 degrees and 90 tangent values for 0..89 as
     * unsigned shorts, which takes 362 bytes from the stream.
     */
    public static void loadAngleTables(DataInputStream stream) throws IOException {
        sinTable = new int[91];
        tanTable = new int[91];
        for (int i = 0; i < 91; i++) {
            sinTable[i] = stream.readUnsignedShort();
        }
        for (int i = 0; i < 90; i++) {
            tanTable[i] = stream.readUnsignedShort();
        }
        // The largest int stands for the tangent at 90 degrees, which has no finite value.
        tanTable[90] = 0x7fffffff;
    }

    /**
     * Runs on each timer tick, before the view is invalidated. It queues the next tick 70 ms
     * ahead; once requestExit has been called, it instead stops music and finishes
     * Gamelet.instance, so no further tick is queued.
     */
    public void updateScene() {
        if (exitRequested) {
            stopMusic();
            Gamelet.instance.finish();
        } else {
            try {
                timer.schedule(0x46L);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Copies the string's bytes in the default charset to the packed offset's position plus
     * bufferPos, then zero-fills the rest of maxLen, stopping at the end of memory. Longer strings
     * are cut; "AB" with maxLen 4 writes A, B, 0, 0.
     */
    public static void writeString(String str, int offset, int bufferPos, int maxLen) {
        int pos = (offset >> 4) + bufferPos;
        byte data[] = str.getBytes();
        int limit = Math.min(pos + maxLen, memory.length);
        int end = Math.min(pos + data.length, limit);
        int i = 0;
        for (; pos < end; pos++) {
            memory[pos] = data[i];
            i++;
        }
        for (; pos < limit; pos++) {
            memory[pos] = 0;
        }
    }

    /**
     * Half-open test: a point on the right or bottom edge (px == x + w) is outside.
     */
    public static boolean pointInRect(int px, int py, int x, int y, int w, int h) {
        if (px < x || py < y || px >= x + w || py >= y + h) {
            return false;
        }
        return true;
    }

    /**
     * The tests use strict less-than, so edges that only touch count as overlapping: x1 + w1 == x2
     * returns true.
     */
    public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        if (x1 + w1 < x2 || y1 + h1 < y2 || x2 + w2 < x1 || y2 + h2 < y1) {
            return false;
        }
        return true;
    }

    /**
     * Steps back; below 0 it wraps to total - 1 or stays at 0.
     */
    public static int prevIndex(int index, int total, boolean wrap) {
        index--;
        int result = index;
        if (index < 0) {
            if (wrap) {
                result = total - 1;
            } else {
                result = 0;
            }
        }
        return result;
    }

    public static void drawImageAnchored(Bitmapper image, int destX, int destY, int srcY) {
        graphics.drawSpriteTransformed(image, destX, destY, srcY, 2);
    }

    /**
     * Stores the low bytes of value, little-endian, at element index of an array whose element
     * width is offset & 0xf. Offset (100 << 4) | 2 with index 3 writes 2 bytes at 106 and 107;
     * bytes at or past 1024 are dropped.
     */
    public static void writeIntBytes(int value, int offset, int index) {
        int size = offset & 0xf;
        int pos = (offset >> 4) + (index * size);
        if (pos < 1024) {
            int count = 0;
            while ((pos < 1024) && count < size) {
                memory[pos] = (byte) (value & 0xff);
                value >>= 8;
                pos++;
                count++;
            }
        }
    }

    public static void drawImageCenter(Bitmapper image, int x, int y, int w) {
        graphics.drawSpriteTransformed(image, x, y, w, 1);
    }

    /**
     * Reads bytes from the position writeString uses until a zero byte or maxLen bytes and decodes
     * them in the default charset; if nothing is read, the result is the empty string.
     */
    public static String readString(int offset, int bufferPos, int maxLen) {
        int start = (offset >> 4) + bufferPos;
        int end = start + maxLen;
        int len = 0;
        int pos = start;
        while ((pos < end) && memory[pos] != 0) {
            pos++;
            len++;
        }
        String result = "";
        if (len != 0) {
            result = new String(memory, start, len);
        }
        return result;
    }

    public static void clearScreen(int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, 320, 480);
    }

    /**
     * Expects degrees 0..359 and folds each quadrant onto the 0..90 table with a fixed sign per
     * case; 120 reads -sinTable[60]. Angles of 360 or more fall to default and give 0.
     */
    public static int sin(int angle) {
        int result = 0;
        switch (angle / 90) {
            default: {
                break;
            }
            case 0: {
                result = sinTable[angle];
                break;
            }
            case 1: {
                result = -sinTable[180 - angle];
                break;
            }
            case 2: {
                result = -sinTable[angle - 180];
                break;
            }
            case 3: {
                result = sinTable[360 - angle];
                break;
            }
        }
        return result;
    }

    /**
     * Folds a non-negative random int into max - min + 1 values by modulo and shifts the result by
     * min; randomRange(3, 5) returns 3 + r % 3.
     */
    public static int randomRange(int min, int max) {
        return (Math.abs(random.nextInt()) % (max - min + 1)) + min;
    }

    /**
     * Release errors are ignored; music and musicReady are cleared either way, so onDraw will not
     * restart this clip.
     */
    public static void stopMusic() {
        if (music != null) {
            try {
                music.release();
            } catch (Exception e) {
            }
            music = null;
        }
        musicReady = false;
    }

    /**
     * Same quadrant folding as sin, with the table read mirrored: 30 reads sinTable[60] and 200
     * reads -sinTable[70].
     */
    public static int cos(int angle) {
        int result = 0;
        switch (angle / 90) {
            default: {
                break;
            }
            case 0: {
                result = sinTable[90 - angle];
                break;
            }
            case 1: {
                result = sinTable[angle - 90];
                break;
            }
            case 2: {
                result = -sinTable[270 - angle];
                break;
            }
            case 3: {
                result = -sinTable[angle - 270];
                break;
            }
        }
        return result;
    }

    public static int randomInt() {
        return Math.abs(random.nextInt());
    }

    /**
     * True when every bit of flags is set in test, so flags of 0 always gives true.
     */
    public static boolean hasFlags(int test, int flags) {
        if ((test & flags) == flags) {
            return true;
        }
        return false;
    }

    /**
     * Inverse of writeIntBytes: assembles the bytes little-endian from the same packed position,
     * so width 4 rebuilds a full int and smaller widths give a zero-extended value. Positions at
     * or past 1024 read as 0.
     */
    public static int readIntBytes(int offset, int index) {
        int size = offset & 0xf;
        int pos = (offset >> 4) + (index * size);
        int value = 0;
        if (pos < 1024) {
            int count = 0;
            while ((pos < 1024) && count < size) {
                value |= ((memory[pos] & 0xff) << (count << 3));
                pos++;
                count++;
            }
        }
        return value;
    }

    /**
     * Writes the whole save area over record 1 of the store that loadData reads; failures are
     * ignored.
     */
    public static void saveData() {
        try {
            PrefCounter store = PrefCounter.open("mmo2_v1");
            if (store != null) {
                store.store(1, memory, 0, memory.length);
            }
        } catch (Exception e) {
        }
    }

    /**
     * On an empty store it creates a zeroed 1024-byte area and appends it as the first record;
     * otherwise memory becomes the contents of record 1. An exception leaves memory as it was.
     */
    public static void loadData() {
        try {
            PrefCounter store = PrefCounter.open("mmo2_v1");
            if (store != null) {
                if (store.getCount() == 0) {
                    memory = null;
                    memory = new byte[1024];

                    store.append(memory, 0, 1024);
                } else {
                    memory = null;
                    memory = store.load(1);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sets every key slot to the no-key value and moves the touch point off-screen to (-1, -1).
     */
    public void resetInput() {
        int noKey = 268435455;
        keyPressed = noKey;
        pressedKey = noKey;
        actionKey = noKey;
        releasedKey = noKey;
        idleTicks = 0;
        int noTouch = -1;
        touchX = noTouch;
        touchY = noTouch;
    }

    public void releaseKey(int key) {
        releasedKey = key;
    }

    /**
     * A release over a button (status 2) reports its id both as releasedKey and as keyPressed, so
     * the next frame sees that button as pressed. Off any button, releasedKey becomes the no-key
     * value and keyPressed is left alone.
     */
    protected void onTouchUp(int x, int y) {
        int key = Scene.current.buttonAt(x, y, (byte) 2);
        releasedKey = key;
        if (key != 268435455) {
            keyPressed = releasedKey;
        }
    }

    protected void onTouchMove(int x, int y) {
        touchX = x;
        touchY = y;
    }

    /**
     * Resets the shared static input state, because those fields outlive any one view, and builds
     * the offscreen 320x480 bitmap and canvas that the static draw helpers use.
     */
    public GameView(Context context) {
        super(context);
        timer = new FrameTimer(this);
        setFocusable(true);
        Renderer.initMatrices();
        scale = Gamelet.getScreenDensity();
        setKeepScreenOn(true);
        sceneManager = new GameMain();
        pressedKey = 268435455;
        actionKey = 268435455;
        releasedKey = 268435455;
        keyPressed = 268435455;
        idleTicks = 0;
        exitRequested = false;
        random = new Random(System.currentTimeMillis());
        scaleMatrix = new android.graphics.Matrix();
        // Inverse of the touch scale, so the 320x480 bitmap maps back to screen pixels.
        scaleMatrix.setScale(1.0f / this.scale, 1.0f / this.scale);
        bufferBitmap = Bitmapper.create(320, 480);
        bufferGraphics = bufferBitmap.createCanvas();
        gestures = new GestureDetector(Gamelet.instance, this);
        setOnTouchListener(this);
    }

    public boolean onDown(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // On the first frame graphics is bound to the offscreen renderer, not the screen canvas:
        // everything is drawn off-screen and copied at the end.
        if (graphics == null) {
            graphics = bufferGraphics;
            Renderer renderer = new Renderer(canvas);
            graphics.setFont(font);
        }
        graphics.clipRect(0, 0, 320, 480);
        graphics.setFont(font);
        sceneManager.updateFocus();
        // Restarts the stored clip through playMusic, which releases it and prepares it again.
        if (soundLevel != 0 && music != null && musicReady && musicActive) {
            playMusic(music);
        }
        // This frame's key comes from keyPressed, which is then cleared, so later frames see no
        // key until new input arrives.
        pressedKey = keyPressed;
        keyPressed = 0xfffffff;
        frameCount++;
        sceneManager.renderFrame(graphics);
        // touched stays true for only the one frame rendered after a touch-down.
        touched = false;
        canvas.drawBitmap(bufferBitmap.getBitmap(), scaleMatrix, null);
        idleTicks++;
        // After a frame has seen a release, both the release and the action key are cleared.
        if (releasedKey != 0xfffffff) {
            releasedKey = 0xfffffff;
            actionKey = 0xfffffff;
        }
    }

    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        // Angle of the swipe in -pi..pi, in screen coordinates where y grows downward.
        double angle = Math.atan2((e2.getY() - e1.getY()), (e2.getX() - e1.getX()));
        // Maps the angle into 45-degree sectors 0..8. A swipe straight up gives -pi/2 and index 2,
        // which picks 19; straight right gives 0 and index 4, which picks 22.
        int index = (int) ((angle + Math.PI) * 4.0 / Math.PI);
        keyPressed = flingKeys[index];
        actionKey = 268435455;
        idleTicks = 0;
        return true;
    }

    public void onLongPress(MotionEvent e) {
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        pressKey(keyCode);
        // Key code 4 is Android's back key; with exitOnBack set it also calls Gamelet.stepEngine.
        // Returning true consumes every key event.
        if (keyCode == 4 && exitOnBack) {
            Gamelet.stepEngine();
        }
        return true;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        releaseKey(keyCode);
        return true;
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2,
                            float distanceX, float distanceY) {
        return false;
    }

    public void onShowPress(MotionEvent e) {
    }

    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        String str;
        // Raw screen coordinates are scaled into the 320x480 bitmap space that the scenes' buttons
        // use.
        int rawX = (int) (event.getRawX() * scale);
        int rawY = (int) (event.getRawY() * scale);
        // Actions 0, 1 and 2 are MotionEvent's down, up and move; afterwards the event also goes
        // to the gesture detector so flings are seen.
        switch (event.getAction()) {
            case 0:
                str = "Touch DOWN" + rawX + "," + rawY;
                onTouchDown(rawX, rawY);
                break;
            case 1:
                str = "Touch UP" + rawX + "," + rawY;
                onTouchUp(rawX, rawY);
                break;
            case 2:
                str = "Touch MOVE" + rawX + "," + rawY;
                onTouchMove(rawX, rawY);
                break;
        }
        return gestures.onTouchEvent(event);
    }

    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    // Input mode the focused screen works in: the map sets 4 while walking and 0 while it loads.
    public static int mode;
}
