/*
 * Reads the bundled demo.png into memory and decodes it. It then gives the raw bytes, the decoded
 * image, the .png extension and the screen to return to a new PhotoCanvas, which shows the photo.
 * If any step throws, an INFO form shows the exception instead, and its Ok command leads back to
 * that screen.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Lets the user try the face search without a camera: shows the sample photo that ships in the
 * suite on a PhotoCanvas in demo mode.
 */
public final class DemoCanvas implements CommandListener {

    /** Displayable to return to upon exit */
    private Displayable returnTo;

    final Command okCommand = new Command("Ok", Command.OK, 3);

    public DemoCanvas(MIDlet midlet, Displayable nextDisplayable) {
        this.returnTo = nextDisplayable;
        try {
            // A missing resource gives null here, so the read below throws NullPointerException,
            // and the catch turns that into the INFO form.
            InputStream in = midlet.getClass().getResourceAsStream("/demo.png");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int ch;
            // Copies one byte at a time until read returns -1, since the resource's length is not
            // known up front.
            while ((ch = in.read()) != -1) {
                out.write(ch);
            }
            in.close();
            byte [] photoData = out.toByteArray();
            Image photo = Image.createImage(photoData, 0, photoData.length);
            new PhotoCanvas(2, photoData, ".png", returnTo, null, true).showPhoto(photo, null);
        } catch (Exception e) {
            Form infoForm = new Form("INFO");
            infoForm.append("Error - Exception:\n" + e.toString());
            infoForm.addCommand(okCommand);
            infoForm.setCommandListener(this);
            J2MEFaceSearchMidlet.display.setCurrent(infoForm);
        }
    }

    /**
     * Every command, here only Ok on the INFO form, goes back to the screen given to the
     * constructor.
     */
    public final void commandAction(Command command, Displayable displayable) {
        J2MEFaceSearchMidlet.display.setCurrent(returnTo);
    }
}
