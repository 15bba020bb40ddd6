import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/** 
 * A Camera to grab a snapshot of player in the video. 
 */
public final class CameraForm 
    extends Form implements CommandListener {

    /** Player for media retrieval */
	private Player         player;
    
    /** Video control for snapshots */
	private VideoControl   videoControl;
        
    /** Displayable to return to upon exit */
    private Displayable returnTo;
    
    /** The canvas used to display the captured image */
    private PhotoCanvas canvas;
    
    
    /** Form used to show messages */
    private Form infoForm;	
    
    /**
     * Last snapshot: the decoded image and the encoded bytes that get uploaded.
     */
    private Image snapshotImage;
    private byte [] snapshotData;
    
    /** Encoding choice list. It is preinitialized */
    private List encodingList;
    
    /** Image encoding string */
    private String encoding;

	/**
	 * Commands for the camera preview form.
	 */
	final Command stopCommand = new Command("Stop", Command.BACK, 1);
    final Command captureCommand = new Command("Capture", Command.BACK, 2);
    final Command okCommand = new Command("Ok", Command.OK, 3);
    
	/**
	 * Commands for the encoding list shown first.
	 */
	final Command backCommand = new Command("Back", Command.BACK, 1);
    final Command goCommand = new Command("Go", Command.BACK, 2);
    
    /**
     * Lets the user choose a snapshot encoding from the ones the device
     * reports, then opens the camera preview.
     */
    public CameraForm(Displayable nextDisplayable) {
        super("Camera - ");
        this.returnTo = nextDisplayable;
    
        this.infoForm = new Form("INFO");
        infoForm.addCommand(okCommand);
        infoForm.setCommandListener(this);
    
        this.encodingList = new List("select encoding", Choice.IMPLICIT);
        int pos = 0;
        int spacePos;
        String encodingStr;
        // The MMAPI property lists snapshot encodings separated by spaces; without it a single
        // "default" entry stands for the device default.
        if ((encodingStr = System.getProperty("video.snapshot.encodings")) != null) {
            // The encodings are separated by spaces
            while ((spacePos = encodingStr.indexOf(" ", pos)) != -1) {
            	encodingList.append(encodingStr.substring(pos, spacePos), null);
            	pos = spacePos + 1;
            } 
            // The text after the last space is the final encoding, or the whole string if it holds
            // no space.
            encodingList.append(encodingStr.substring(pos), null);
        } else {
            encodingList.append("default", null);
        }	
        
             
            encodingList.addCommand(goCommand);
            encodingList.addCommand(backCommand);
            encodingList.setCommandListener(this);
            J2MEFaceSearchMidlet.display.setCurrent(encodingList);
            
            addCommand(captureCommand);
            addCommand(stopCommand);
            setCommandListener(this);	
    }
    
    /**
     * Display a viewfinder for the snapshot
     */
    private void startPreview() {
            
        try {
            player = Manager.createPlayer("capture://video");
            player.realize(); 
            // Without a VideoControl there is no viewfinder and capturePhoto will fail on a null
            // control.
            videoControl = (VideoControl)player.getControl("VideoControl");

            if(videoControl!=null){
                // As a GUI item, the viewfinder is added to this form; each new preview appends
                // another.
                append((Item)videoControl.initDisplayMode(
                    VideoControl.USE_GUI_PRIMITIVE, null));
                videoControl.setDisplaySize(getWidth(), getHeight());
                videoControl.setVisible(true);
            }
        
            player.start();
            
        } catch (MediaException me) {
            infoForm.deleteAll();
            infoForm.append("Error - MediaException:\n" + me.toString());
            J2MEFaceSearchMidlet.display.setCurrent(infoForm);
        } catch (Exception e) {
            infoForm.deleteAll();
            infoForm.append("Error - Exception:\n" + e.toString());
            J2MEFaceSearchMidlet.display.setCurrent(infoForm);
        }
    } 

    /**
     * Take a snapshot, pause the player and show the captured image
     * on a PhotoCanvas for user review.
     */ 
    private void capturePhoto() { 

            try { 

                String fileExt = ".jpg";
                // Any encoding naming png gives a .png file; everything else, including "default",
                // is assumed JPEG.
                if (encoding.toLowerCase().indexOf("png") != -1) {
                	fileExt = ".png";
                }
                // The "default" entry put in the list asks getSnapshot (with null) for the device
                // default.
                if (encoding.equals("default")) {
                    snapshotData = videoControl.getSnapshot(null); 
                } else {
                	snapshotData = videoControl.getSnapshot(encoding); 
                }
                
                snapshotImage = Image.createImage(  
            			snapshotData, 0, snapshotData.length);
            
                // Pause the player
                player.stop();

                // Show the captured image to user for review.
                canvas = new PhotoCanvas(2,
                		snapshotData, fileExt, this, player, false);
                canvas.showPhoto(snapshotImage, null);
                
                J2MEFaceSearchMidlet.display.setCurrent(canvas);
                
            } catch (Exception e) {
                infoForm.deleteAll();
                infoForm.append("Error - Exception:\n" + e.toString());
                J2MEFaceSearchMidlet.display.setCurrent(infoForm);
            } 
    }
    
    public final void commandAction(Command command, Displayable displayable) {
        if (command == stopCommand) {
            try {
            	// Closing releases the camera; a new CameraForm is needed to preview again.
            	player.close();
              	J2MEFaceSearchMidlet.display.setCurrent(returnTo);
            } catch (Exception e) {
                infoForm.deleteAll();
                infoForm.append("Error - Exception:\n" + e.toString());
                J2MEFaceSearchMidlet.display.setCurrent(infoForm);            	
            }
        } else if (command == captureCommand) {
	            infoForm.deleteAll();
	            infoForm.append("Capturing, please wait... \n");
	            J2MEFaceSearchMidlet.display.setCurrent(infoForm);
	            
				// getSnapshot can block, so it runs off the event thread while the "Capturing"
				// form is shown.
				new Thread(new Runnable() {
					public void run() {
						capturePhoto();
					}
				}).start();
        } else if (command == okCommand) {
        	J2MEFaceSearchMidlet.display.setCurrent(returnTo);
        } else if (command == List.SELECT_COMMAND || command == goCommand) {
                // Get the encoding from user selection
                encoding = encodingList.getString(
                		encodingList.getSelectedIndex());
                setTitle(encoding);
                // The preview starts before the form is shown; on failure the error form shows
                // briefly and is then replaced by this form.
                startPreview();
                J2MEFaceSearchMidlet.display.setCurrent(this);
        } else if (command == backCommand) {
            J2MEFaceSearchMidlet.display.setCurrent(returnTo);
        }
	}


}
