/*
 * Fetches a face image over HTTP from a fixed server path plus the given face name and shows it on
 * a PhotoCanvas. The constructor builds the read-only URL field and makes this form current. Load
 * checks the scheme, shows a wait message and starts a thread that calls download, decodes the
 * bytes and passes them, with the extension download derived from the content type, to a
 * PhotoCanvas in demo mode with no player. Because download fills the extension field as a side
 * effect, the canvas is built only after it returns. Failures land on the shared info form, whose
 * Ok returns here.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class FaceLoadForm extends Form implements CommandListener {

	private TextField  urlField;
	private Displayable returnTo;
	private Image   photo;
	private byte [] data;
	/**
	 * Set by download from the response Content-Type to ".png" or ".jpg"; stays null until a
	 * download gets past the type check.
	 */
	private String extension;
	private Form infoForm;
	private PhotoCanvas canvas;
	/**
	 * Holds the URL read when Load was pressed, which the loader thread then reads.
	 */
	String url;
	
	final Command backCommand = new Command("Back", Command.BACK, 1);
	final Command loadCommand = new Command("Load", Command.BACK, 2);
	final Command okCommand = new Command("Ok", Command.OK, 3);
	
	public FaceLoadForm(Displayable nextDisplayable, String faceName) {
		super("Load Best Matched Face - ");
		this.returnTo   = nextDisplayable;
		String startUrl = "http://www.facesearch.example/Face/"+faceName;			
		urlField = new TextField("Load best matched face from: ", startUrl, 50,
				TextField.URL | TextField.UNEDITABLE);
		
		this.infoForm = new Form("INFO");
		infoForm.addCommand(okCommand);
		infoForm.setCommandListener(this);
		
		addCommand(backCommand);
		addCommand(loadCommand);
		append(urlField);
		setCommandListener(this);
		J2MEFaceSearchMidlet.display.setCurrent(this);
	}

	public final void commandAction(Command command, Displayable displayable) {
        if (command == loadCommand) {
				url = urlField.getString();
				if (! url.toLowerCase().startsWith("http://")) {
					infoForm.deleteAll();
	                infoForm.append("Missing http:// ?");
	                J2MEFaceSearchMidlet.display.setCurrent(infoForm);
					return;
				}	
				infoForm.deleteAll();
                infoForm.append("Loading, please wait... \n");
                J2MEFaceSearchMidlet.display.setCurrent(infoForm);
                
				// The network work runs off the UI callback so commandAction returns and the wait
				// message can be shown.
				new Thread(new Runnable() {
					public void run() {
						try {
										data = download(url);
										photo = Image.createImage(data, 0, data.length);
										// show the loaded image to the user
										canvas = new PhotoCanvas(2,
											data, extension, FaceLoadForm.this, null, true);
										canvas.showPhoto(photo, null);
										J2MEFaceSearchMidlet.display.setCurrent(canvas);
						} catch (IOException e) {
							infoForm.deleteAll();
							infoForm.append("Error - IOException:\n" + e.toString());
		                    J2MEFaceSearchMidlet.display.setCurrent(infoForm);
						} catch (Exception e) {
							infoForm.deleteAll();
							infoForm.append("Error - Exception:\n" + e.toString());
		                    J2MEFaceSearchMidlet.display.setCurrent(infoForm);
						}
					}
				}).start();

        } else if (command == backCommand) {
            J2MEFaceSearchMidlet.display.setCurrent(returnTo);
        } else if (command == okCommand) {
            J2MEFaceSearchMidlet.display.setCurrent(this);
		} 
	}
	
	//Download image at given URL
	private byte[] download(String url) throws IOException 
	{
	    HttpConnection hc = null;
	    DataInputStream in    = null;
	    try 
	    {
	        hc = (HttpConnection)Connector.open(url);
	        // Asking for the response code sends the request; any status other than 200 aborts
	        // with the code in the message.
	        int rc = hc.getResponseCode();
	        if (rc != HttpConnection.HTTP_OK) {  
	            throw new IOException("HTTP Response Code = " + rc);
	        }
	        // getLength gives -1 when the server sends no Content-Length, which the check below
	        // rejects.
	        int len = (int) hc.getLength();
	 
	        String type = hc.getType();
            if (type.equals("image/png")) {
            	extension = ".png";
            } else if (type.equals("image/jpeg")) {
            	extension = ".jpg";
            } else {
	        	throw new IOException("Expecting image, received " + type);
	        }
	        
	        //The content length is needed to size the buffer.
	        if (len <= 0) 
		    {
	            throw new IOException("Content length is missing."); 
	        }
	        in = hc.openDataInputStream();
	        // The buffer is sized exactly from Content-Length; readFully blocks until it is full
	        // or throws EOFException if the stream ends early.
	        byte [] raw = new byte[len];
	        in.readFully(raw);
	        return raw;
	    }
	    finally
	    {
	        // Runs on both return and throw, closing the stream before the connection.
	        if (in != null)    in.close();
	        if (hc != null)    hc.close();           
	    }
	}

}
