/*
 * Posts image bytes to a server script and shows the reply, either as the two best-matching face
 * names for a search or as the server's text for registration. The constructor builds the script
 * URL from the file extension, an action letter (S for search, R otherwise) and the demo flag, and
 * shows it read-only. Upload starts a thread running upload; in search mode upload builds
 * resultList with this form as its listener, so choosing an entry with Select or Load comes back
 * into commandAction and opens a FaceLoadForm for that name. Errors and plain replies go to the
 * shared info form.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

public final class FaceUploadForm extends Form implements CommandListener {

	private TextField     urlField;
	private Displayable returnTo;
	private byte [] imageData;
	private Form infoForm;
	String url;
    private List resultList;
    
    /**
     * Chosen at construction; decides whether upload parses the reply into a name list or shows it
     * as text.
     */
    private boolean searchMode;
    private String selectedName;    
	
	final Command backCommand = new Command("Back", Command.BACK, 1);
	final Command uploadCommand = new Command("Upload", Command.BACK, 2);
	final Command okCommand = new Command("Ok", Command.OK, 3);
	final Command loadCommand = new Command("Load", Command.BACK, 2);
	
	public FaceUploadForm(byte [] data, String fileExtension, 
			Displayable nextDisplayable, boolean searchMode, boolean demoMode) {
		super("Upload Face To Server - ");
		this.returnTo   = nextDisplayable;
		this.imageData = data;
		String act, prompt;
		this.searchMode = searchMode;
		if (searchMode) {
			act = "S";
			prompt = "Search best matched face -";
		} else {
			act = "R";
			prompt = "Put my face in the face database -";
		}
		// With extension ".jpg", search mode and demoMode false this yields
		// ...handleUploadImagePost.php?ext=.jpg&act=S&demo=false.
		url = "http://www.facesearch.example/Face/handleUploadImagePost.php?ext="+
				fileExtension + "&act="+ act + "&demo="+demoMode;
			
		urlField = new TextField(prompt, url, 100, TextField.URL | TextField.UNEDITABLE);
		
		this.infoForm = new Form("INFO");
		infoForm.addCommand(okCommand);
		infoForm.setCommandListener(this);		
		
		addCommand(backCommand);
		addCommand(uploadCommand);
		append(urlField);
		setCommandListener(this);
		J2MEFaceSearchMidlet.display.setCurrent(this);
	}

	/**
	 * Receives commands from this form, infoForm and resultList; only the command object is
	 * compared, so the Back shared by this form and resultList behaves the same on both.
	 */
	public final void commandAction(Command command, Displayable displayable) {
        if (command == uploadCommand) {
				url = urlField.getString();
				if (! url.toLowerCase().startsWith("http://")) {
					infoForm.deleteAll();
	                infoForm.append("Missing http:// ?");
	                J2MEFaceSearchMidlet.display.setCurrent(infoForm);
					return;
				}	
				
				new Thread(new Runnable() {
					public void run() {
						infoForm.deleteAll();
		                infoForm.append("Uploading, please wait... \n");
		                J2MEFaceSearchMidlet.display.setCurrent(infoForm);
						
						upload(imageData, url);
					}
				}).start();
				// The UI thread switches to returnTo at once; the worker then puts up its wait
				// message and later its result screen.
				J2MEFaceSearchMidlet.display.setCurrent(returnTo);
        } else if (command == backCommand) {
            J2MEFaceSearchMidlet.display.setCurrent(returnTo);
        } else if (command == okCommand) {
            J2MEFaceSearchMidlet.display.setCurrent(returnTo);
        } else if ((command == List.SELECT_COMMAND)||(command == loadCommand)) {
		  // Option was selected
		  selectedName = resultList.getString(resultList.getSelectedIndex());
		  // Falls back to the first entry when the selected entry yields null.
		  if (selectedName == null) {
		  	selectedName = resultList.getString(0);
		  }
          // resultList is passed as the screen to return to, so Back from the loaded face goes to
          // the two-name list.
          new FaceLoadForm(resultList, selectedName);
		} 
	}
	
	public final void upload(byte[] data, String url) {
		  // Establish the connection, send the image and read the reply
			HttpConnection hc = null;
			OutputStream os = null;
			DataInputStream dis = null;

			try {
				// READ_WRITE is needed so a request body can be written.
				hc = (HttpConnection) Connector.open(url,Connector.READ_WRITE);
				hc.setRequestMethod(HttpConnection.POST);
				hc.setRequestProperty( "User-Agent","Profile/MIDP-2.0 Configuration/CLDC-1.0");
				hc.setRequestProperty("Content-Type","image/png");
				// The declared length is the byte count of the image being sent.
				hc.setRequestProperty("Content-Length",String.valueOf(data.length));

				os = hc.openOutputStream();
				os.write(data);  //  Writing to server 
			    int rc = hc.getResponseCode(); 
			    // 100 is HTTP Continue
			    if(rc != HttpConnection.HTTP_OK && rc != 100 ) 
			        throw new IOException("HTTP response code: " + rc);
		        dis = hc.openDataInputStream();
		    
	            // Read raw bytes and convert to a string for output
	            StringBuffer buffer = new StringBuffer();
	            int ch;
	            // Each byte becomes the char of the same value (0 to 255), with no charset
	            // decoding.
	            while ((ch = dis.read()) != -1) {
	                buffer.append((char)ch);
	            }
	     
				String respStr = buffer.toString();
				
				if (searchMode) {
					// The reply holds two face names separated by '^'
					int divider = respStr.indexOf('^');
					// A reply without '^', such as an error message, is shown as the error.
					if (divider == -1)
						throw new IOException(respStr);
					// For the reply "alice^bob\n", divider is 5, so bestMatch1 is "alice" and
					// bestMatch2 is "bob", since the reply's last character is left out.
					String bestMatch1 = respStr.substring(0, divider);
					String bestMatch2 = respStr.substring(divider+1, respStr.length()-1);
		            // A new list is built on each search and replaces any earlier one.
		            resultList = new List("TwoBestMatchedFaces", Choice.IMPLICIT);
		            resultList.addCommand(backCommand);
		            resultList.addCommand(loadCommand);
		            resultList.setCommandListener(this);
		            resultList.append(bestMatch1, null);
                    resultList.append(bestMatch2, null);
		            J2MEFaceSearchMidlet.display.setCurrent(resultList);		            
				} else {
	                infoForm.deleteAll();
	                infoForm.append(respStr);
	                J2MEFaceSearchMidlet.display.setCurrent(infoForm);
				}
				
			} catch (IOException e) {
				infoForm.deleteAll();
				infoForm.append("Error - Exception:\n" + e.toString());
                J2MEFaceSearchMidlet.display.setCurrent(infoForm);				
			} finally {
				// The streams and the connection close on every path.
				try {
					// Failures while closing are swallowed so they cannot replace the result or
					// error already shown.
					if (os != null) os.close();
					if (dis != null) dis.close();
					if (hc != null) hc.close();
				} catch (IOException e) {
				}
			}
	}

}
