/*
 * Runs a MIDP game from one canvas, acting as both the Runnable frame loop and the paint target
 * that steps through a loading sequence before handing each frame to a GameScreen. Key events are
 * stored in static fields that paint converts into per-frame key values, and the static Graphics
 * reference is valid only while paint runs. Static helpers cover sound playback, random numbers,
 * bounded counters and a 239-byte record-store buffer read and written as packed little-endian
 * fields.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

    // --- Fonts ---
    public static final Font smallFont = Font.getFont(0, 0, 8);

    // --- Input State ---
    public static int lastKey;
    /**
     * pressedKey stays set from a press until paint sees a release, while pendingKey only holds a
     * press until the next frame takes it; 0x0FFFFFFF is the "no key" value throughout.
     */
    public static int pressedKey;
    public static int releasedKey;
    /**
     * Counts frames painted since the last key press; keyPressed resets it to zero.
     */
    public static int idleFrames;
    private static int pendingKey;

    // --- Game Screen ---
    private GameScreen scene;
    /**
     * Static so requestStop can end the run loop from anywhere; once set, the thread exits and the
     * MIDlet is destroyed.
     */
    private static boolean stopRequested;
    private static boolean paused;

    // --- State Machine ---
    // Non-negative values are loading steps, negative values mean the game is running
    private int state;

    // --- Rendering ---
    public static Graphics graphics;
    private static Sprite sprite;
    private static Image blankImage;
    private Image background;
    private Image progressImage;

    // --- Sound ---
    private static SoundPlayer currentSound;
    /**
     * Records that a looping sound is active, so it can be restarted when the canvas is shown
     * again after being hidden.
     */
    private static boolean soundPlaying;
    public static int volume;

    static {
        volume = 255;
    }

    // --- Random ---
    private static Random random;

    // --- Persistence ---
    private static byte[] saveData;

    // ===== Constructor =====

    public GameCanvas() {
        state = 0;
        scene = new GameScreen(this);
        pressedKey = 0x0FFFFFFF;
        releasedKey = 0x0FFFFFFF;
        pendingKey = 0x0FFFFFFF;
        lastKey = 0x0FFFFFFF;
        idleFrames = 0;
        stopRequested = false;
        setFullScreenMode(true);

        random = new Random(System.currentTimeMillis());
    }

    public static void requestStop() {
        stopRequested = true;
    }

    // ===== Main Loop =====

    public final synchronized void run() {
        try {
            while (!stopRequested) {
                // Each frame targets about 70 ms, and the wait below yields instead of sleeping
                // until that deadline passes.
                long deadline = System.currentTimeMillis() + 70;

                repaint();
                // serviceRepaints blocks until paint has finished, so game updates run on the
                // paint call, one per loop pass.
                serviceRepaints();

                while (true) {
                    if (deadline <= System.currentTimeMillis()) {
                        break;
                    }
                    Thread.yield();
                }
            }
        } catch (Exception ex) {
        }
        // The loop ends when stop is requested or any exception escapes a frame, and either way
        // the application is shut down.
        Gamelet.instance.notifyDestroyed();
    }

    // ===== Pause / Resume =====

    public final void showNotify() {
        // Sound is resumed only on a real hidden-to-shown transition, not on the first showing.
        if (paused) {
            resumeSound();
        }
        paused = false;
    }

    public final void hideNotify() {
        paused = true;
    }

    // ===== Input =====

    public final void keyPressed(int rawKey) {
        // Negative key codes are folded to positive, so both pressedKey and pendingKey see the
        // same value.
        pendingKey = pressedKey = Math.abs(rawKey);
        idleFrames = 0;
    }

    public final void keyReleased(int rawKey) {
        releasedKey = Math.abs(rawKey);
    }

    // ===== Paint =====

    public final void paint(Graphics g) {
        graphics = g;

        if (sprite == null) {
            blankImage = Image.createImage(10, 10);
            sprite = new Sprite(blankImage);
        }

        graphics.setClip(0, 0, 128, 149);
        graphics.setFont(smallFont);

        // The scene updates before lastKey is refreshed, so update sees the key from the previous
        // frame, and paint sees the new one.
        if (state < 0) {
            // Game running
            scene.update();
            lastKey = pendingKey;
            pendingKey = 0x0FFFFFFF;
            scene.paint(graphics);
            idleFrames++;
            // A release clears both fields only after a full frame has been processed, so even a
            // quick tap is seen as held for one frame.
            if (releasedKey != 0x0FFFFFFF) {
                releasedKey = 0x0FFFFFFF;
                pressedKey = 0x0FFFFFFF;
            }
        } else {
            // Loading state
            try {
                drawLoading();
            } catch (Exception ex) {
                // state is unchanged, so the failed step runs again next frame.
            }
            pendingKey = 0x0FFFFFFF;
        }

        // Cleared so the static drawing helpers are used only during paint.
        graphics = null;
    }

    // ===== Loading Sequence =====

    private void drawLoading() throws Exception {
        if (background == null) {
            // Both images are read once, in order, from one bank; they are dropped when loading
            // ends.
            SpriteBank bank = new SpriteBank('l', 0, 0);
            background = bank.readImage();
            progressImage = bank.readImage();
            bank.close();
        }

        fillScreen(0x00FFFFFF);
        drawClipped(background, 24, 15, 0, 0, 79, 52);
        drawClipped(background, 6, 82, 79, 0, 47, 52);

        switch (state) {
            // Loading steps run 0, 10, 1, 20, 2, and the heavy steps return right away, so each
            // one gets a frame with the screen already drawn.
            case 0:
                state = 10;
                return;

            case 1:
                // With slideOffset counting down from 5, the image is drawn at x 130, 116, ...,
                // 60, sliding into place over six frames before step 20.
                graphics.drawImage(progressImage, 60 + GameScreen.slideOffset * 14, 89, 20);
                GameScreen.slideOffset--;
                if (GameScreen.slideOffset < 0) {
                    state = 20;
                    return;
                }
                break;

            case 2:
                graphics.drawImage(progressImage, 60, 89, 20);
                GameScreen.textX++;
                // Loading ends when textX reaches 10; the images are released, the scene is asked
                // for state 7, and a negative state switches paint to the running branch.
                if (GameScreen.textX == 10) {
                    background = null;
                    progressImage = null;
                    System.gc();
                    GameScreen.requestState(7);
                    state = -100;
                }
                break;

            case 10:
                GameScreen.slideOffset = 5;
                scene.loadData();
                state = 1;
                return;

            case 20:
                graphics.drawImage(progressImage, 60, 89, 20);
                scene.loadCues();
                state = 2;
                return;

        }
    }

    // ===== Drawing Utilities =====

    public static void fillScreen(int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, 128, 149);
    }

    public static void drawClipped(Image img, int destX, int destY,
            int srcX, int srcY, int w, int h) {
        graphics.setClip(destX, destY, w, h);
        // The image is offset so that its source rectangle lands at the destination, and the
        // temporary clip hides the rest; anchor 20 is top-left.
        graphics.drawImage(img, destX - srcX, destY - srcY, 20);
        graphics.setClip(0, 0, 128, 149);
    }

    // ===== Sound =====

    public static void playLooping(SoundPlayer snd) {
        if (volume == 0) {
            return;
        }
        // Any current sound is released before the new one starts, so only one player is ever
        // active.
        stopSound();
        try {
            if (snd == null) {
                return;
            }
            if (snd.prepare() && snd.startLoop()) {
                currentSound = snd;
                soundPlaying = true;
            }
        } catch (Exception ex) {
        }
    }

    private static void resumeSound() {
        if (volume == 0) {
            return;
        }
        if (currentSound == null) {
            return;
        }
        if (soundPlaying) {
            // playLooping first releases currentSound, then prepares and starts the same player
            // again.
            playLooping(currentSound);
        }
    }

    public static void playOnce(SoundPlayer snd) {
        if (volume == 0) {
            return;
        }
        stopSound();
        try {
            if (snd == null) {
                return;
            }
            if (snd.prepare() && snd.playOnce()) {
                currentSound = snd;
            }
        } catch (Exception ex) {
        }
    }

    private static void stopSound() {
        if (currentSound != null) {
            try {
                currentSound.release();
            } catch (Exception ex) {
            }
            currentSound = null;
        }
        soundPlaying = false;
    }

    public static void toggleSound(SoundPlayer wrapper) {
        // Volume is either 255 or 0; turning sound on plays the given clip once as feedback.
        volume = volume == 0 ? 255 : 0;
        if (volume == 0) {
            stopSound();
        } else if (wrapper != null) {
            playOnce(wrapper);
        }
    }

    // ===== Random Utilities =====

    public static int randomRange(int min, int max) {
        int raw = Math.abs(random.nextInt());
        // For example, randomRange(2, 5) takes raw % 4 + 2, giving a value from 2 to 5.
        return raw % (max - min + 1) + min;
    }

    public static int nextRandom() {
        return Math.abs(random.nextInt());
    }

    // ===== Bounds Helpers =====

    public static int wrapIncrement(int value, int bound, boolean wrap) {
        // For example, value 4 with bound 5 gives 0 when wrapping, or stays at 4 when not.
        value++;
        if (value >= bound) {
            value = wrap ? 0 : bound - 1;
        }
        return value;
    }

    public static int wrapDecrement(int value, int bound, boolean wrap) {
        value--;
        if (value < 0) {
            value = wrap ? bound - 1 : 0;
        }
        return value;
    }

    public static int clamp(int value, int min, int max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    // ===== Persistence =====

    public static void saveStock() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("stock_v6", true);
            if (store == null) {
                return;
            }
            // The buffer goes to record 1, the record that loadStock creates or reads, so
            // loadStock must have run first.
            store.setRecord(1, saveData, 0, saveData.length);
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
        }
    }

    public static void loadStock() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("stock_v6", true);
            if (store == null) {
                return;
            }
            if (store.getNumRecords() == 0) {
                saveData = null;
                // The first record added to a new store gets id 1, so a fresh zeroed 239-byte
                // buffer becomes the record that saveStock overwrites later.
                saveData = new byte[239];
                store.addRecord(saveData, 0, 239);
            } else {
                saveData = null;
                saveData = store.getRecord(1);
            }
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
        }
    }

    public static byte readByte(int offset) {
        // The high bits of the offset pick the byte, matching the base-offset part of a packed
        // parameter; for example, 0x52 reads byte 5.
        int index = offset >> 4;
        if (index < 239) {
            return saveData[index];
        }
        return 0;
    }

    // param: low 4 bits hold the value's byte count, the remaining bits its base offset
    public static int readPacked(int param, int offset) {
        int result = 0;
        int bytesNeeded = param & 0x0F;
        // For example, param 0x52 with offset 3 starts at 5 + 3 * 2 = 11 and reads bytes 11 and
        // 12, lowest byte first.
        int startByte = (param >> 4) + offset * bytesNeeded;

        if (startByte >= 239) {
            return 0;
        }

        int readPos = startByte;
        for (int i = 0; readPos < 239 && i < bytesNeeded; i++, readPos++) {
            result |= (0xFF & saveData[readPos]) << (i << 3);
        }
        return result;
    }

    public static void writePacked(int value, int param, int offset) {
        int bytesNeeded = param & 0x0F;
        int startByte = (param >> 4) + offset * bytesNeeded;

        if (startByte >= 239) {
            return;
        }

        int writePos = startByte;
        // The same layout as readPacked; bytes past the end of the 239-byte buffer are silently
        // dropped.
        for (int i = 0; writePos < 239 && i < bytesNeeded; i++, writePos++) {
            saveData[writePos] = (byte) (0xFF & value);
            value >>= 8;
        }
    }
}
