import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs J2MEFaceSearchMidlet in MicroEmulator with no window, its classes in the system class
 * loader so the tests see its static display, and presses the commands its screens hold.
 */
final class Phone {

    static void start() {
        Headless.main(new String[] {"--appclassloader", "system", "J2MEFaceSearchMidlet"});
        // Tests begin on the first list, so start returns only once OPTIONS is shown.
        waitFor("OPTIONS");
    }

    /** Ends the MIDlet the way the device does, if a test left it running. */
    static void stop() throws Exception {
        // A null display means the MIDlet has already ended, as after Exit.
        if (J2MEFaceSearchMidlet.display != null) {
            // The MIDlet's own destroyApp runs first, then the emulator is told it ended.
            MIDletBridge.getMIDletAccess().destroyApp(true);
            MIDletBridge.notifyDestroyed();
        }
    }

    static Displayable current() {
        return J2MEFaceSearchMidlet.display.getCurrent();
    }

    /** Waits until the screen titled so is shown, and returns it. */
    static Displayable waitFor(String title) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // display is null once the MIDlet ended, so it is checked before current().
            Displayable shown = J2MEFaceSearchMidlet.display == null ? null : current();
            if (shown != null && title.equals(shown.getTitle())) {
                return shown;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Waited for " + title + ", shown: "
                    + (shown == null ? null : shown.getTitle()));
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The INFO form's text once the wait message has been replaced. */
    static String infoText() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            Displayable shown = current();
            // The form may still be empty before its text is appended.
            if ("INFO".equals(shown.getTitle()) && ((Form) shown).size() > 0) {
                String text = ((StringItem) ((Form) shown).get(0)).getText();
                // The wait message ends "please wait... \n"; any other text is the result.
                if (!text.endsWith("please wait... \n")) {
                    return text;
                }
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("No INFO result, shown: " + shown.getTitle());
            }
            Thread.sleep(20);
        }
    }

    /** Presses the command so labelled on the current screen. */
    static void press(String label) throws Exception {
        Displayable screen = current();
        // getCommands and getCommandListener are not public, so call reaches them by reflection on
        // Displayable itself.
        for (Object command : (Vector<?>) call(screen, "getCommands")) {
            if (((Command) command).getLabel().equals(label)) {
                ((CommandListener) call(screen, "getCommandListener"))
                    .commandAction((Command) command, screen);
                return;
            }
        }
        throw new AssertionError("No command " + label + " on " + screen.getTitle());
    }

    /** Highlights the entry of the current list, then presses the command. */
    static void choose(String entry, String label) throws Exception {
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(entry)) {
                // The listener reads the selection, so it is set before the command is pressed.
                list.setSelectedIndex(i, true);
                press(label);
                return;
            }
        }
        throw new AssertionError("No entry " + entry + " on " + list.getTitle());
    }

    /** Presses the item's default command, as selecting it on the form does. */
    static void pressItem(Item item) throws Exception {
        // Item keeps its default command in a private field.
        Field command = Item.class.getDeclaredField("defaultCommand");
        command.setAccessible(true);
        ((ItemCommandListener) call(Item.class, item, "getItemCommandListener"))
            .commandAction((Command) command.get(item), item);
    }

    /** Reads a field the screen keeps to itself. */
    static Object field(Object target, String name) throws Exception {
        // getDeclaredField sees only fields of the target's own class, not inherited ones.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    static Object call(Object target, String name) throws Exception {
        return call(Displayable.class, target, name);
    }

    static Object call(Class<?> owner, Object target, String name) throws Exception {
        // getDeclaredMethod finds only methods declared on owner, hence Displayable or Item, not
        // the subclass.
        Method method = owner.getDeclaredMethod(name);
        method.setAccessible(true);
        return method.invoke(target);
    }
}
