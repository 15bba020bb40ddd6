/*
 * Exercises the Snapshot path with the CapturePlayer stub as the camera. Each test writes a black
 * PNG of a chosen size and points camera.picture at it, then selects the png encoding and
 * captures. The checks cover the bytes, scaled image and extension the photo canvas keeps, the
 * player's state after Back and Stop, and the error shown when no picture is set.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SnapshotTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void start() {
        // Space-separated encodings, set before the midlet starts, become the two entries of the
        // select encoding list.
        System.setProperty("video.snapshot.encodings", "encoding=png encoding=jpeg");
        Phone.start();
    }

    @After
    public void stop() throws Exception {
        Phone.stop();
        // Clearing the property keeps one test's picture from reaching a later test that expects
        // none.
        System.clearProperty("camera.picture");
    }

    @Test
    public void snapshotShowsThePictureFramedAndHandsOnPng() throws Exception {
        // 400x500 is larger than the screen, so the canvas has to scale the picture down.
        picture(400, 500);
        Phone.choose("Snapshot", "Select");
        List encodings = (List) Phone.waitFor("select encoding");
        assertEquals(2, encodings.size());
        assertEquals("encoding=jpeg", encodings.getString(1));
        Phone.press("Back");
        Phone.waitFor("OPTIONS");

        Form preview = previewPng();
        // The viewfinder holds an image only because a picture was set before the preview sized
        // it.
        assertNotNull("viewfinder", ((ImageItem) preview.get(0)).getImage());
        // The player is kept so its state can be checked after the canvas is left.
        Player player = (Player) Phone.field(preview, "player");

        Phone.press("Capture");
        Displayable canvas = Phone.waitFor("Photo Frame:400x500");
        byte[] data = (byte[]) Phone.field(canvas, "imageData");
        // The PNG signature starts with 0x89 'P' 'N' 'G', proving the png encoding was used for
        // the capture.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(data, 4));
        Image shown = (Image) Phone.field(canvas, "scaledImage");
        assertTrue(shown.getWidth() > 0 && shown.getWidth() <= canvas.getWidth());
        assertTrue(shown.getHeight() > 0 && shown.getHeight() <= canvas.getHeight());
        assertEquals(".png", Phone.field(canvas, "fileExtension"));

        // capturePhoto shows the canvas twice, in showPhoto and after it: let it finish
        Thread.sleep(500);
        Phone.press("Back");
        Phone.waitFor("encoding=png");
        // Back to the preview leaves the player running again.
        assertEquals(Player.STARTED, player.getState());
        Phone.press("Stop");
        Phone.waitFor("OPTIONS");
        // Stop closes the player before returning to OPTIONS.
        assertEquals(Player.CLOSED, player.getState());
    }

    @Test
    public void pictureOverTenTimesTheScreenIsShrunkToFit() throws Exception {
        // 2000 wide is many times the screen width, so the scaled width must end up exactly the
        // canvas width.
        picture(2000, 100);
        previewPng();
        Phone.press("Capture");
        Displayable canvas = Phone.waitFor("Photo Frame:2000x100");
        assertEquals(canvas.getWidth(), ((Image) Phone.field(canvas, "scaledImage")).getWidth());
    }

    @Test
    public void captureWithoutPictureShowsTheError() throws Exception {
        // Without camera.picture the stub's getSnapshot throws MediaException, and the midlet
        // shows it on INFO.
        previewPng();
        Phone.press("Capture");
        assertTrue(Phone.infoText().contains("MediaException"));
        Phone.press("Ok");
        Phone.waitFor("OPTIONS");
    }

    /** The picture the camera sees: a black PNG of that size. */
    private void picture(int width, int height) throws Exception {
        File picture = folder.newFile();
        // A new TYPE_INT_RGB image is all zeros, so the written picture is black.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", picture);
        System.setProperty("camera.picture", picture.getPath());
    }

    /** From OPTIONS: Snapshot, then the png encoding: the preview form. */
    private static Form previewPng() throws Exception {
        Phone.choose("Snapshot", "Select");
        Phone.waitFor("select encoding");
        Phone.choose("encoding=png", "Go");
        return (Form) Phone.waitFor("encoding=png");
    }
}
