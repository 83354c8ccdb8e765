/*
 * Runs the game's full-screen canvas. requestRepaint starts a single thread whose loop repaints.
 * paint measures the screen, lets GameState run its screens and frame, and draws the icon frames
 * chosen during that frame; it stays dirty while the frame reports more work. keyPressed turns key
 * codes into action numbers for GameState, honouring a timed input block and a fixed key sequence.
 * Static helpers build checked and dithered gradient images and draw tiles, stripe bands and
 * images framed by a fill colour.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScreenCanvas extends Canvas implements Runnable {

    /**
     * Set once from the icon heights; the dialog layouts keep this many pixels free at the bottom.
     */
    public static int margin;
    private static byte bottomIconFrame;
    private static byte topIconFrame;
    private static Image bottomIcon;
    private static Image topIcon;
    public static byte offset = 0;
    private boolean stopped;
    public boolean dirty;
    public boolean repaintRequested;
    public Thread thread;
    public static short screenWidth;
    public static short screenHeight;
    /**
     * Counts the paints that re-measure the screen; after ten, the size stays fixed.
     */
    public static byte sizeCount;
    private byte codeIndex;
    private static final byte[] cheatCode = {
        51, 49, 51, 51, 55
    };
    public static Image patternImage;
    /**
     * GameState.now() time before which key presses are dropped; 0 means no block.
     */
    private static long inputBlockedUntil;
    public static Image tileImage;

    public static final void setBottomIconFrame(byte f) {
        bottomIconFrame = f;
    }

    public static final void setTopIconFrame(byte f) {
        topIconFrame = f;
    }

    public static final void resetIconFrames() {
        topIconFrame = 0;
        bottomIconFrame = 0;
    }

    @Override
    public final void run() {
        // It repaints only when something is dirty or requested, and waits 20 ms between checks,
        // so that a frame is never shorter than the 1 ms step the game clocks count.
        while (!stopped) {
            if (dirty || repaintRequested) {
                repaint();
                // Only the request flag is cleared here. dirty stays set until the next paint
                // clears it, so a frame that reports more work keeps the loop repainting.
                repaintRequested = false;
            }
            sleep(20);
        }
    }

    public final void stop() {
        stopped = true;
    }

    public ScreenCanvas() {
        setFullScreenMode(true);
        // Icons and margin are static, so they load only for the first canvas. margin is the
        // larger of half the top icon's height and a third of the bottom icon's, minus 1: heights
        // 32 and 45 give 16 and 15, so margin is 15.
        if (topIcon == null) {
            topIcon = ResourceReader.loadPicImage((byte) 13);
            bottomIcon = ResourceReader.loadPicImage((byte) 14);
            int topH = topIcon.getHeight() / 2;
            int botH = bottomIcon.getHeight() / 3;
            if (topH > botH) {
                margin = topH - 1;
            } else {
                margin = botH - 1;
            }
        }
    }

    /**
     * The icon holds totalFrames equal strips stacked vertically. Frame n draws strip n - 1 at the
     * bottom edge, right-aligned or centred when align is 1, using the top-left anchor 20.
     */
    private void drawIconFrame(Graphics g, Image icon, byte frame, byte totalFrames, int align) {
        if (frame < 1) {
            return;
        }
        byte f = (byte) (frame - 1);
        int frameH = icon.getHeight() / totalFrames;
        int frameW = icon.getWidth();
        int y = screenHeight - frameH;
        int x = screenWidth - frameW;
        if (align == 1) {
            x >>= 1;
        }
        g.drawRegion(icon, 0, f * frameH, frameW, frameH, 0, x, y, 20);
    }

    @Override
    public final void paint(Graphics g) {
        if (stopped) {
            return;
        }
        // Both icon frames are reset before GameState runs, so an icon appears only if something
        // sets it during this frame.
        GameState.instance.resume();
        setBottomIconFrame((byte) 0);
        setTopIconFrame((byte) 0);
        dirty = false;
        // For the first ten paints the width is re-read, while the height only grows, taking the
        // larger of the canvas height and the clip height.
        if (sizeCount < 10) {
            screenWidth = (short) getWidth();
            short h = (short) (0 + getHeight());
            if (h > screenHeight) {
                screenHeight = h;
            }
            h = (short) (0 + g.getClipHeight());
            if (h > screenHeight) {
                screenHeight = h;
            }
            sizeCount++;
        }
        GameState.instance.runScreens();
        g.setClip(0, 0, screenWidth, screenHeight);
        boolean hasWork = GameState.instance.runFrame(g);
        // Top frame 3 draws a busy icon instead of the two-frame top icon. The bottom icon has
        // three frames.
        if (topIconFrame == 3) {
            MenuDialog.drawBusyIcon(g, screenWidth >> 1, screenHeight - (MenuDialog.busyIconHeight >> 1), (byte) 1);
        } else {
            drawIconFrame(g, topIcon, topIconFrame, (byte) 2, 1);
        }
        drawIconFrame(g, bottomIcon, bottomIconFrame, (byte) 3, 8);
        if (hasWork) {
            dirty = true;
        }
    }

    public static final void blockInput(int delay) {
        // Math.max keeps the later end, so a short block never shortens a longer one already set.
        inputBlockedUntil = Math.max(inputBlockedUntil, GameState.now() + delay);
    }

    @Override
    public final void keyPressed(int key) {
        if (stopped) {
            return;
        }
        // A key during the block is dropped but still requests a repaint. After expiry the
        // deadline is cleared, so later keys skip the clock read.
        if (inputBlockedUntil != 0L && GameState.now() < inputBlockedUntil) {
            requestRepaint();
            return;
        }
        inputBlockedUntil = 0L;
        int action = 0;
        // Each listed code and its negation give the same action. Five pairs give 98, other codes
        // share actions 1, 2, 5, 6 and 8, and the rest give 0.
        switch (key) {
            case -19:
            case 19:
                action = 98;
                break;
            case -16:
            case 16:
                action = 98;
                break;
            case -11:
            case 11:
                action = 98;
                break;
            case -8:
            case 8:
                action = 98;
                break;
            case -7:
            case 7:
                action = 98;
                break;
            case -5:
            case 5:
                action = 8;
                break;
            case -4:
            case 4:
                action = 5;
                break;
            case -3:
            case 3:
                action = 2;
                break;
            case -2:
            case 2:
                action = 6;
                break;
            case -1:
            case 1:
                action = 1;
                break;
            case 35:
            case 42:
            case 48:
            case 49:
            case 51:
            case 55:
            case 57:
                action = 0;
                break;
            case 50:
                action = 1;
                break;
            case 52:
                action = 2;
                break;
            case 53:
                action = 8;
                break;
            case 54:
                action = 5;
                break;
            case 56:
                action = 6;
                break;
            default:
                break;
        }
        // A key that breaks the sequence resets the match to 0 and is then checked against the
        // first entry, so it can start a new match. Finishing the sequence replaces the action
        // with 99 and starts over.
        if (key != cheatCode[codeIndex]) {
            codeIndex = 0;
        }
        if (key == cheatCode[codeIndex]) {
            codeIndex++;
            if (codeIndex >= cheatCode.length) {
                action = 99;
                codeIndex = 0;
            }
        }
        GameState.instance.setInput(key, action);
        requestRepaint();
    }

    @Override
    public final void keyRepeated(int key) {
    }

    public static final void refresh() {
        // Screens draw straight into paint's Graphics, so a frame shows when paint returns; this
        // asks the run loop for the next one.
        SprungMIDP.instance.canvas.requestRepaint();
    }

    public static final void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    public final void requestRepaint() {
        if (stopped) {
            return;
        }
        // The repaint thread is created on the first request and kept in thread, so it starts only
        // once.
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
        repaintRequested = true;
    }

    @Override
    public final void hideNotify() {
        if (stopped) {
            return;
        }
        // Hiding marks a pending reset and pauses the game; showNotify resumes it and repaints.
        GameState.instance.resetPending = true;
        GameState.instance.pause();
    }

    @Override
    public final void showNotify() {
        if (stopped) {
            return;
        }
        GameState.instance.resume();
        requestRepaint();
    }

    /**
     * Returns null rather than a wrongly sized image; a first failure triggers System.gc() and one
     * retry.
     */
    public static final Image createImageChecked(int w, int h) {
        Image img = Image.createImage(w, h);
        if (img != null && img.getWidth() == w && img.getHeight() == h) {
            return img;
        }
        System.gc();
        img = Image.createImage(w, h);
        if (img != null && img.getWidth() == w && img.getHeight() == h) {
            return img;
        }
        return null;
    }

    public static final Image createGradientImage(int width, int height, int startColor, int endColor) {
        // The result is an 8-pixel-wide strip, height rows tall, for tileHorizontally to repeat. A
        // height below 1 is raised to 1, so the step divisions always have a nonzero divisor.
        if (height < 1) {
            height = 1;
        }
        int[] rgbData = new int[height * 2];
        Image img = createImageChecked(8, height);
        if (img == null) {
            return null;
        }
        Graphics g = img.getGraphics();
        // Each channel's top four bits are moved to the red position and kept as a fixed-point
        // accumulator stepping by difference / height. For example, red going from f0 to 00 hex
        // over 16 rows steps by -f0000 hex, so row 1 has red e1 hex.
        int rAcc = startColor & 0xf00000;
        int rEnd = endColor & 0xf00000;
        int gAcc = (startColor << 8) & 0xf00000;
        int gEnd = (endColor << 8) & 0xf00000;
        int bAcc = (startColor << 16) & 0xf00000;
        int bEnd = (endColor << 16) & 0xf00000;
        int rStep = (rEnd - rAcc) / height;
        int gStep = (gEnd - gAcc) / height;
        int bStep = (bEnd - bAcc) / height;
        for (int row = 0; row < height; row++) {
            int evenColumnColor;
            int oddColumnColor = evenColumnColor = (rAcc >> 16 << 16) | (gAcc >> 16 << 8) | (bAcc >> 16);
            // Even rows brighten the even column and odd rows the odd one, laying a two-column
            // checker dither over the ramp.
            if ((row & 1) == 0) {
                evenColumnColor += 526344;
            } else {
                oddColumnColor += 526344;
            }
            rgbData[row << 1] = 0xff000000 | evenColumnColor;
            rgbData[(row << 1) + 1] = 0xff000000 | oddColumnColor;
            rAcc += rStep;
            gAcc += gStep;
            bAcc += bStep;
        }
        // The two-column pattern is copied four times to fill the 8-pixel width.
        g.drawRGB(rgbData, 0, 2, 0, 0, 2, height, false);
        g.drawRGB(rgbData, 0, 2, 2, 0, 2, height, false);
        g.drawRGB(rgbData, 0, 2, 4, 0, 2, height, false);
        g.drawRGB(rgbData, 0, 2, 6, 0, 2, height, false);
        return img;
    }

    public static final void tileHorizontally(Graphics g, Image img, int x, int y, int w, int h) {
        // A null image falls back to a shared gradient made on first use. Copies are drawn left to
        // right at the image's width under a clip, and the clip is then reset to the full screen.
        if (img == null) {
            if (patternImage == null) {
                patternImage = createGradientImage(screenWidth, screenHeight, 6323871, 1053721);
            }
            img = patternImage;
        }
        g.setClip(x, y, w, h);
        int rightEdge = x + w;
        while (x < rightEdge) {
            g.drawImage(img, x, y, 20);
            x += img.getWidth();
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public static final void drawStripes(Graphics g, int color, int startY, int endY) {
        // tileImage holds 4-pixel bands stacked vertically, and color picks the band at color × 4.
        // That band is repeated across the width and down in 4-pixel rows until y reaches endY, so
        // the last row may pass it.
        if (tileImage == null) {
            tileImage = ResourceReader.loadPicImage((byte) 7);
        }
        int step = tileImage.getWidth();
        int y = startY;
        while (y < endY) {
            for (int x = 0; x < screenWidth; x += step) {
                g.drawRegion(tileImage, 0, color << 2, step, 4, 0, x, y, 20);
            }
            y += 4;
        }
    }

    public static final void drawImageWithBackdrop(Graphics g, Image img, int clipTop, int clipBottom, int bgColor, int anchor, int posX, int posY) {
        int w = 0;
        int h = 0;
        if (img != null) {
            w = img.getWidth();
            h = img.getHeight();
        }
        int imgX = posX;
        // posX -1 centres the image; shift binds looser than minus, so this is (screenWidth - w) /
        // 2. Anchor 32 sets the image on clipBottom, and other anchors use posY.
        if (posX == -1) {
            imgX = screenWidth - w >> 1;
        }
        int imgY;
        switch (anchor) {
            case 32:
                imgY = clipBottom - h;
                break;
            default:
                imgY = posY;
                break;
        }
        int right = imgX + w;
        int bottom = imgY + h;
        g.setColor(bgColor);
        // The four fills cover the space around the image between clipTop and clipBottom. A null
        // image has zero size, so only the fills are drawn.
        if (imgY > clipTop) {
            g.fillRect(0, clipTop, screenWidth, (imgY - clipTop) + offset);
        }
        if (bottom < clipBottom) {
            g.fillRect(0, bottom, screenWidth, (clipBottom - bottom) + offset);
        }
        if (imgX > 0) {
            g.fillRect(0, imgY, imgX, h);
        }
        if (right < screenWidth) {
            g.fillRect(right, imgY, screenWidth - right, h + offset);
        }
        if (img != null) {
            g.drawImage(img, imgX, imgY, 20);
        }
    }

    public static final void drawCenteredImage(Graphics g, Image img, int clipTop, int clipBottom, int bgColor, int anchor) {
        int w = 0;
        int h = 0;
        if (img != null) {
            w = img.getWidth();
            h = img.getHeight();
        }
        // Always centred horizontally, and vertically centred in the clip unless anchor is 32:
        // clipTop 20, clipBottom 120 and h 40 give imgY 20 + 30 = 50.
        int imgX = screenWidth - w >> 1;
        int imgY;
        switch (anchor) {
            case 32:
                imgY = clipBottom - h;
                break;
            default:
                imgY = clipTop + (clipBottom - clipTop - h >> 1);
                break;
        }
        int right = imgX + w;
        int bottom = imgY + h;
        g.setColor(bgColor);
        if (imgY > clipTop) {
            g.fillRect(0, clipTop, screenWidth, (imgY - clipTop) + offset);
        }
        if (bottom < clipBottom) {
            g.fillRect(0, bottom, screenWidth, (clipBottom - bottom) + offset);
        }
        if (imgX > 0) {
            g.fillRect(0, imgY, imgX, h);
        }
        if (right < screenWidth) {
            g.fillRect(right, imgY, screenWidth - right, h + offset);
        }
        if (img != null) {
            g.drawImage(img, imgX, imgY, 20);
        }
    }
}
