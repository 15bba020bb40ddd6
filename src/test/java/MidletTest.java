/*
 * Drives the midlet in the emulator through Phone. Checks cover the OPTIONS list and its icons,
 * the About form and its link, and the demo photo canvas and the Search upload form it leads to.
 * Exit and the About link must each end the midlet, which means the static display is cleared and
 * the emulator no longer runs it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class MidletTest {

    @Before
    public void start() {
        Phone.start();
    }

    @After
    public void stop() throws Exception {
        Phone.stop();
    }

    @Test
    public void startShowsOptionsAndExitEndsTheMidlet() throws Exception {
        List options = (List) Phone.current();
        // Exactly three entries, in this order, each with an icon.
        assertEquals(3, options.size());
        String[] entries = {"Snapshot", "Demo", "About"};
        for (int i = 0; i < entries.length; i++) {
            assertEquals(entries[i], options.getString(i));
            assertNotNull(entries[i] + " icon", options.getImage(i));
        }
        Phone.press("Exit");
        assertEnded();
    }

    @Test
    public void aboutListsVersionAuthorLinkAndMedia() throws Exception {
        Phone.choose("About", "Select");
        Form about = (Form) Phone.waitFor("About");
        assertEquals(" J2ME FaceSearch v1.0 ", about.get(0).getLabel());
        assertEquals("Alex Sample", text(about, 1));
        assertEquals("Sep 17, 2006\n", text(about, 2));
        assertEquals("http://www.facesearch.example\n", text(about, 3));
        // Joins the items from index 4 onwards, so the check does not depend on how the media info
        // is split into items.
        String shown = "";
        for (int i = 4; i < about.size(); i++) {
            shown += text(about, i);
        }
        // These are the content types and protocols of the Manager stub, each followed by a comma
        // and a space.
        assertEquals("=================\nSupportedContentTypes\nimage/png, image/jpeg, "
            + "\nSupportedProtocols\ncapture, ", shown);

        Phone.press("Back");
        Phone.waitFor("OPTIONS");

        Phone.choose("About", "Select");
        about = (Form) Phone.waitFor("About");
        // Selecting the link item ends the midlet as well.
        Phone.pressItem(about.get(3));
        assertEnded();
    }

    @Test
    public void demoShowsTheSamplePhotoAndSearchesInDemoMode() throws Exception {
        Phone.choose("Demo", "Select");
        Displayable canvas = Phone.waitFor("Photo Frame:120x160");
        // A repaint clipped to the middle of the photo draws the (white) photo there
        Image screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
        Graphics g = screen.getGraphics();
        // The default colour is black, so a white centre pixel can only come from the canvas's
        // paint.
        g.fillRect(0, 0, screen.getWidth(), screen.getHeight());
        // A 1x1 clip at the centre limits painting to the pixel that is read back.
        g.setClip(screen.getWidth() / 2, screen.getHeight() / 2, 1, 1);
        ((PhotoCanvas) canvas).paint(g);
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, screen.getWidth() / 2, screen.getHeight() / 2, 1, 1);
        // Masks off alpha so only the RGB value is compared.
        assertEquals(0xffffff, pixel[0] & 0xffffff);
        Phone.press("Search");
        Form upload = (Form) Phone.waitFor("Upload Face To Server - ");
        String url = ((TextField) upload.get(0)).getString();
        // Search on the demo photo puts the extension, act=S and demo=true into the upload URL.
        assertTrue(url, url.endsWith("?ext=.png&act=S&demo=true"));
        Phone.press("Back");
        // Back from the upload form returns to the very same canvas object.
        assertEquals(canvas, Phone.waitFor("Photo Frame:120x160"));
        Phone.press("Back");
        Phone.waitFor("OPTIONS");
    }

    private static String text(Form form, int index) {
        return ((StringItem) form.get(index)).getText();
    }

    private static void assertEnded() {
        assertNull(J2MEFaceSearchMidlet.display);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof J2MEFaceSearchMidlet);
    }
}
