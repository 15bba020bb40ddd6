/*
 * Entry point that shows a three-entry options list and dispatches the chosen entry: Snapshot
 * opens a CameraForm, Demo a DemoCanvas, and About a form listing the media content types and
 * protocols the device supports. The static display field is set in startApp and read by the
 * screen classes, so they need startApp to have run first; destroyApp clears it. Back from About
 * returns to the list, Exit ends the MIDlet, and the About link's command hands the site address
 * to the platform and then exits.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

public class J2MEFaceSearchMidlet extends MIDlet
	implements CommandListener, ItemCommandListener {

	final Command exitCommand = new Command("Exit", Command.EXIT, 1);
	private Command selectCommand;
	final Command backCommand = new Command("Back", Command.BACK, 2);
	final Command linkCommand = new Command("Link", Command.ITEM, 2);
	private List optionsList;
	/**
	 * Shared with the screen classes, which switch screens through it.
	 */
	public static Display display;
	
	public J2MEFaceSearchMidlet() {
		try {
			Image snapshotImage = Image.createImage("/icons/command.png");
			Image demoImage = Image.createImage("/icons/demo.png");
			Image aboutImage = Image.createImage("/icons/about.png");
			
			selectCommand = new Command("Select", Command.ITEM, 1);
		    optionsList = new List("OPTIONS", Choice.IMPLICIT);
		    optionsList.append("Snapshot", snapshotImage);
		    optionsList.append("Demo", demoImage);
		    optionsList.append("About", aboutImage);
		    // Makes an implicit selection deliver selectCommand rather than List.SELECT_COMMAND,
		    // so one branch handles both key press and menu.
		    optionsList.setSelectCommand(selectCommand);
		    optionsList.setCommandListener(this);
		    optionsList.addCommand(selectCommand);
		    optionsList.addCommand(exitCommand);
	    } catch (Exception e) {
	    }
	}

	public void startApp() {

		// Fetched only once, so a resume after pauseApp reuses it.
		if (display == null) {
		    display = Display.getDisplay(this);
			
		}

		display.setCurrent(optionsList);
	   
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		display = null;
	}
   /**
    * Handles the hyperlink item on the About form.
    */
   public void commandAction(Command c, Item item) {

      // Open the web page, then exit
      if (c == linkCommand) {
      	
			try {
				// Exceptions here are ignored, so the MIDlet exits whether or not the request went
				// through.
				this.platformRequest("http://www.facesearch.example");
			} catch(Exception e) {}
			destroyApp(true);
			notifyDestroyed();
      }
   }
	   
	// Embedded Java version of switch statement for handling commands because Strings
	// as case options are not supported

	public void commandAction(Command command, Displayable displayable) {
		if (command == selectCommand) {
			String label = optionsList.getString(optionsList.getSelectedIndex());
			// Compared by value, as getString may return a copy of the appended label.
			if (label.equals("Snapshot")) {
				// The form switches the display itself, to its encoding list, and keeps
				// optionsList to return to.
				new CameraForm(optionsList);
			} else if (label.equals("Demo")) {
				new DemoCanvas(this, optionsList);			
			} else if (label.equals("About")) {
				Form aboutForm = new Form("About");
				StringItem title = new StringItem(" J2ME FaceSearch v1.0 ", null);
				title.setLayout(Item.LAYOUT_CENTER);
				aboutForm.append(title);
				aboutForm.append(new StringItem("Author: ", "Alex Sample"));
				aboutForm.append(new StringItem("Date: ", 
						"Sep 17, 2006\n"));
				StringItem linkItem   = new StringItem(null, "http://www.facesearch.example\n", Item.HYPERLINK);
				linkItem.setItemCommandListener(this);
				linkItem.setDefaultCommand(linkCommand);
				aboutForm.append(linkItem);
				aboutForm.append(new StringItem(null, "=================\n"));
				// Passing null asks for types and protocols over all protocols and content types.
				String [] types = Manager.getSupportedContentTypes(null);	
				String [] protocol = Manager.getSupportedProtocols(null);
				aboutForm.append(new StringItem(null, "SupportedContentTypes\n"));
				for (int i = 0; i < types.length; ++i) {
					aboutForm.append(new StringItem(null, types[i] + ", "));
				}
				aboutForm.append(new StringItem(null, "\nSupportedProtocols\n"));
				for (int i = 0; i < protocol.length; ++i) {
					aboutForm.append(new StringItem(null, protocol[i] + ", "));
				}
				
	            aboutForm.addCommand(backCommand);
	            aboutForm.setCommandListener(this);
	            display.setCurrent(aboutForm);
			}
		} else if (command == backCommand) {
		      display.setCurrent(optionsList);
		} else if (command == exitCommand) {
			// destroyApp clears display before notifyDestroyed tells the platform the MIDlet has
			// ended.
			destroyApp(false);
		    notifyDestroyed();
		}
	}
	
}
