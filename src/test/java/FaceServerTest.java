/*
 * Starts a FaceServer on a free loopback port over a temporary faces folder and makes it the JVM's
 * HTTP proxy, so the midlet's requests reach it. Each test seeds the folder with plain-coloured
 * PNGs or copies of demo.png and drives the midlet's screens through Phone. The tests check the
 * order of search results, storing a face, loading a chosen face, and how HTTP errors and
 * malformed replies appear on the INFO form.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import faceserver.FaceServer;

public class FaceServerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File faces;
    private HttpServer server;

    @Before
    public void start() throws Exception {
        faces = folder.newFolder("faces");
        // Port 0 lets the server take any free port; its real port is read back for the proxy
        // setting.
        server = FaceServer.start(0, faces);
        // The proxy properties are set before the midlet starts, so that every HTTP request it
        // makes arrives at the local server, whatever host its URL names.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        Phone.start();
    }

    @After
    public void stop() throws Exception {
        Phone.stop();
        server.stop(0);
    }

    @Test
    public void searchListsTheEqualFaceFirst() throws Exception {
        // The exact copy of demo.png reduces to the same grid as the upload, distance 0, so it
        // must come first; the test expects the grey fill to be nearer than the black one.
        face("a-black.png", Color.BLACK, 40, 40);
        face("b-grey.png", Color.GRAY, 40, 40);
        Files.copy(getClass().getResourceAsStream("/demo.png"), new File(faces, "c-same.png").toPath());

        List matches = searchDemoPhoto();
        assertEquals("c-same.png", matches.getString(0));
        assertEquals("b-grey.png", matches.getString(1));
    }

    @Test
    public void putMeInStoresTheFaceAndSearchFindsIt() throws Exception {
        face("a-black.png", Color.BLACK, 40, 40);
        // With only a-black.png present, storing tries face1.png, finds it free and replies with
        // that name, which the INFO form shows as is.
        uploadDemoPhoto("PutMeIn");
        assertEquals("face1.png", Phone.infoText());
        backToOptions();

        // The stored copy of the demo photo now matches the upload exactly, so it heads the list.
        assertEquals("face1.png", searchDemoPhoto().getString(0));
    }

    @Test
    public void loadShowsTheChosenFace() throws Exception {
        // The odd 30x50 size makes the loaded canvas's title prove that the chosen file, not the
        // demo photo, is shown.
        face("a-black.png", Color.BLACK, 30, 50);
        face("b-grey.png", Color.GRAY, 40, 40);
        searchDemoPhoto();
        Phone.choose("a-black.png", "Load");
        Phone.waitFor("Load Best Matched Face - ");
        Phone.press("Load");
        Displayable canvas = Phone.waitFor("Photo Frame:30x50");
        assertEquals(Boolean.TRUE, Phone.field(canvas, "demoMode"));
        assertEquals(".png", Phone.field(canvas, "fileExtension"));
    }

    @Test
    public void serverErrorsShowOnInfo() throws Exception {
        face("a-black.png", Color.BLACK, 40, 40);
        // With a single stored face the server's search replies 404, which the upload path reports
        // on INFO.
        uploadDemoPhoto("Search");
        assertTrue(Phone.infoText().endsWith("HTTP response code: 404"));
        backToOptions();

        face("b-grey.png", Color.GRAY, 40, 40);
        searchDemoPhoto();
        Phone.choose("a-black.png", "Load");
        Phone.waitFor("Load Best Matched Face - ");
        // Deleting the file after it is listed makes the server answer the load's GET with 404,
        // which the load path reports in its own wording.
        new File(faces, "a-black.png").delete();
        Phone.press("Load");
        assertTrue(Phone.infoText().endsWith("HTTP Response Code = 404"));
    }

    @Test
    public void searchReplyWithoutTwoNamesShowsOnInfo() throws Exception {
        // Swaps in a server that answers every request with 200 and the 4-byte body Busy, then
        // points the proxy at its new port.
        server.stop(0);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("Busy".getBytes());
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        uploadDemoPhoto("Search");
        assertTrue(Phone.infoText().endsWith("IOException: Busy"));
    }

    /**
     * Writes a one-colour PNG of the given size into the faces folder.
     */
    private void face(String name, Color color, int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        ImageIO.write(image, "png", new File(faces, name));
    }

    /** From OPTIONS: the demo photo, then the command (Search or PutMeIn), then Upload. */
    private static void uploadDemoPhoto(String command) throws Exception {
        Phone.choose("Demo", "Select");
        // The demo photo is 120x160, as the canvas title shows.
        Phone.waitFor("Photo Frame:120x160");
        Phone.press(command);
        Phone.waitFor("Upload Face To Server - ");
        Phone.press("Upload");
    }

    /** From the INFO form after an upload: Ok, then Back on the demo photo. */
    private static void backToOptions() throws Exception {
        Phone.press("Ok");
        Phone.waitFor("Photo Frame:120x160");
        Phone.press("Back");
        Phone.waitFor("OPTIONS");
    }

    /** The demo photo searched: the list of the two best matches. */
    private static List searchDemoPhoto() throws Exception {
        uploadDemoPhoto("Search");
        List matches = (List) Phone.waitFor("TwoBestMatchedFaces");
        // A successful search always names exactly two faces.
        assertEquals(2, matches.size());
        return matches;
    }
}
