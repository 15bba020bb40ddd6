/*
 * Stand-in for the phone's camera (JSR-135 video capture), which MicroEmulator lacks: a Player
 * whose VideoControl sees the picture in the image file named by the system property
 * camera.picture.
 */
package javax.microedition.media;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.media.control.VideoControl;

final class CapturePlayer implements Player, VideoControl {

    private int state = UNREALIZED;
    private ImageItem viewfinder;
    private Image frame;
    private boolean visible;

    public void realize() {
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public void prefetch() {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public void start() {
        if (state == CLOSED) {
            throw new IllegalStateException("Player is closed");
        }
        state = STARTED;
    }

    public void stop() {
        if (state == STARTED) {
            state = PREFETCHED;
        }
    }

    /**
     * Does nothing in this stub; under JSR-135 deallocate returns a prefetched player to REALIZED,
     * while the state here stays unchanged.
     */
    public void deallocate() {
    }

    public void close() {
        state = CLOSED;
    }

    /**
     * Always answers 0 and ignores the time asked for, whereas JSR-135 returns the media time
     * actually set.
     */
    public long setMediaTime(long now) {
        return 0;
    }

    public long getMediaTime() {
        return TIME_UNKNOWN;
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        return "image/jpeg";
    }

    public void setLoopCount(int count) {
    }

    /**
     * Listeners are ignored, so no player events such as STARTED or CLOSED are delivered, unlike
     * JSR-135.
     */
    public void addPlayerListener(PlayerListener listener) {
    }

    public void removePlayerListener(PlayerListener listener) {
    }

    public Control[] getControls() {
        return new Control[] {this};
    }

    public Control getControl(String type) {
        // Only the short name matches here; JSR-135 also accepts the fully qualified control class
        // name, which gives null in this stub.
        return "VideoControl".equals(type) ? this : null;
    }

    public Object initDisplayMode(int mode, Object arg) {
        if (mode != USE_GUI_PRIMITIVE) {
            throw new IllegalArgumentException("Only USE_GUI_PRIMITIVE");
        }
        viewfinder = new ImageItem(null, null, Item.LAYOUT_CENTER, "viewfinder");
        return viewfinder;
    }

    /** Fits the picture into the given size; with no readable picture the viewfinder stays blank. */
    public void setDisplaySize(int width, int height) {
        try {
            BufferedImage picture = picture();
            double scale = Math.min((double) width / picture.getWidth(),
                (double) height / picture.getHeight());
            byte[] png = encode(rgb(picture, Math.max(1, (int) (picture.getWidth() * scale)),
                Math.max(1, (int) (picture.getHeight() * scale))), "png");
            frame = Image.createImage(png, 0, png.length);
        } catch (MediaException e) {
            frame = null;
        }
        setVisible(visible);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        viewfinder.setImage(visible ? frame : null);
    }

    public byte[] getSnapshot(String imageType) throws MediaException {
        String format;
        if (imageType == null || imageType.equals("encoding=jpeg")) {
            format = "jpeg";
        } else if (imageType.equals("encoding=png")) {
            format = "png";
        } else {
            throw new MediaException("Unsupported encoding: " + imageType);
        }
        BufferedImage picture = picture();
        return encode(rgb(picture, picture.getWidth(), picture.getHeight()), format);
    }

    /** The picture drawn at the given size on an RGB image, which JPEG can hold (no alpha). */
    private static BufferedImage rgb(BufferedImage picture, int width, int height) {
        BufferedImage rgb = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        rgb.getGraphics().drawImage(picture, 0, 0, width, height, null);
        return rgb;
    }

    private static BufferedImage picture() throws MediaException {
        String path = System.getProperty("camera.picture");
        if (path == null) {
            throw new MediaException("No camera picture: set the system property camera.picture");
        }
        try {
            BufferedImage picture = ImageIO.read(new File(path));
            if (picture != null) {
                return picture;
            }
        } catch (IOException e) {
        }
        throw new MediaException("Cannot read the camera picture " + path);
    }

    private static byte[] encode(BufferedImage image, String format) throws MediaException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, format, out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new MediaException(e.toString());
        }
    }
}
