/*
 * Stand-in for JSR-135's VideoControl, which MicroEmulator lacks: only the members that
 * CameraForm uses. CapturePlayer, the camera stand-in, implements it.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {

    /** initDisplayMode returns an lcdui Item that shows the video. */
    int USE_GUI_PRIMITIVE = 0;

    Object initDisplayMode(int mode, Object arg);

    void setDisplaySize(int width, int height) throws MediaException;

    void setVisible(boolean visible);

    /** Encodes the current picture; null asks for the device default, JPEG. */
    byte[] getSnapshot(String imageType) throws MediaException;
}
