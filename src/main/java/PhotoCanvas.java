import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/** 
 * A Canvas object used to display the snapshot image
 */
final class PhotoCanvas extends Canvas implements CommandListener {
    
    /** Style for image border (0 = no border) */
    private int frameStyle;
    
    /** Buffer for image rendering */
    private Image buffer;
    
    /** Position and size of the scaled image */
    private int imageX, imageY, imageWidth, imageHeight;
    
    /** Tile image used to draw pretty frames */
    private Image cornerImage;
    
    /** Scaled image for display on the canvas */
    private Image scaledImage;
    
    /** The image to be displayed */
    private Image photo;
    
    private byte [] imageData;
    
    private String fileExtension;
    
    /** Image displayer will return to this Displayable */
    private Displayable returnTo;

    private Player player = null;
        
    /** Form used to show error messages */
    private Form infoForm;
    private boolean demoMode;

	final Command backCommand = new Command("Back", Command.BACK, 1);
    final Command searchCommand = new Command("Search", Command.SCREEN, 2);
    final Command putMeInCommand = new Command("PutMeIn", Command.SCREEN, 2);
	final Command okCommand = new Command("Ok", Command.OK, 3);
    
    /**
     * frameStyle picks the border (0 none, 1 double line, 2 tiled corners); player, if not null,
     * is restarted when the user goes back.
     */
    PhotoCanvas(int frameStyle, byte[] photoData, String fileExtension, 
    		Displayable nextDisplayable, Player player, boolean demoMode) {
        this.frameStyle = frameStyle;
        this.imageData = photoData;
        this.fileExtension = fileExtension;
        this.returnTo = nextDisplayable;
        this.player = player;
        this.demoMode = demoMode;
        initCanvas();
    }
    
    private void initCanvas() {
        // The off-screen buffer is sized to the canvas once, here, and every redraw paints into
        // it.
        buffer = Image.createImage(getWidth(), getHeight());
        infoForm = new Form("INFO");
        infoForm.addCommand(okCommand);
        infoForm.setCommandListener(this);
        
        addCommand(backCommand);
        addCommand(searchCommand);
        addCommand(putMeInCommand);
        setCommandListener(this);  
    }
    
    /**
     * Scale and display the image. If the new image is 
     * larger than the screen, the image is shrinked (proportionally) to 
     * fit the screen; otherwise it is not scaled.
     *
     * @param	photo       the image to display
     * @param	title       the canvas title, or null to show the image size
     */
    public final void showPhoto(Image photo, String title) {
    	
    	// With no title given, the title shows the original photo size, not the scaled size.
    	if (title == null) {
            setTitle("Photo Frame:" + photo.getWidth() + "x" + 
            							photo.getHeight()); 
    	} else {
    		setTitle(title);
    	}
        this.photo = photo;
        
        int frameWidth  = getWidth();
        int frameHeight = getHeight();
        // Ratios are in tenths to stay in integer math: a 176x208 screen and a 352x416 photo give
        // w = h = 5, so the photo is drawn at 5/10, half size.
        int w = frameWidth * 10 / this.photo.getWidth();
        int h = frameHeight * 10 / this.photo.getHeight();
        int max = Math.min(w, h);
        
        // Only shrink; a photo smaller than the screen (max >= 10) is shown at its own size.
        if (max == 0) {
            // Over ten times the screen, tenths round to 0: shrink by the tighter side's own ratio.
            if (frameWidth * this.photo.getHeight() < frameHeight * this.photo.getWidth()) {
                scaledImage = scaleImage(this.photo, frameWidth, this.photo.getWidth());
            } else {
                scaledImage = scaleImage(this.photo, frameHeight, this.photo.getHeight());
            }
        } else if (max < 10) {
            scaledImage = scaleImage(this.photo, max, 10);
        } else {
            scaledImage = this.photo;
        }
        
        // Compute the scaled image location at the center of the screen. 
        imageWidth  = scaledImage.getWidth();
        imageHeight = scaledImage.getHeight();

        // Centres the image; used as offsets for the frame and for the clip test in paint.
        imageX = (getWidth() - imageWidth) / 2;
        imageY = (getHeight() - imageHeight) / 2;

        redraw(frameStyle, imageX, imageY, imageWidth, imageHeight);
        J2MEFaceSearchMidlet.display.setCurrent(this);
    }
    
    /**
     * Draw the image and frame on the memory buffer
     */
    private void redraw(int frameStyle, int x, int y, 
        				int frameWidth, int frameHeight) {
            
        Graphics g = buffer.getGraphics();

        // Clear the buffer with a white background
        g.setColor(0xffffff);
        // One pixel past the buffer on each side so no edge is left unpainted.
        g.fillRect(0, 0, buffer.getWidth() + 1, buffer.getHeight() + 1);
    
        // Translate to the image position and draw a frame and the image  
        g.translate(x, y);
        // The frame draws at negative offsets from the translated origin, i.e. outside the image.
        drawFrame(g, frameStyle, frameWidth, frameHeight);
            
        // Finally, draw the scaled image!
        g.drawImage(scaledImage, 0, 0, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Draw a frame around the image. 
     */ 
    private void drawFrame(Graphics g, int style, 
        				   int frameWidth, int frameHeight) {
    
        // A simple double-line border
        if (style == 1) {
            // Two grey rectangles, one and two pixels outside the image.
            g.setGrayScale(128);
            g.drawRect(-1, -1, frameWidth + 1, frameHeight + 1);
            g.drawRect(-2, -2, frameWidth + 3, frameHeight + 3);
        }
        
        // A pretty border with large corners
        if (style == 2) {
       
            // Create the corner image on demand
            if (cornerImage == null) {
                cornerImage = createCornerImage();
            }
            // Tiling steps by the corner size, so it must be positive; createCornerImage always
            // returns 5x5.
            int cornerWidth =  cornerImage.getWidth();
            int cornerHeight = cornerImage.getHeight();
            
            // Draw straight lines around the image
            g.setGrayScale(128);
            g.drawRect(-1, -1, frameWidth + 1, frameHeight + 1);
            g.drawRect(-2 - cornerWidth, -2 - cornerHeight, 
            		    frameWidth + cornerWidth*2 + 1 + 2, 
            		    frameHeight + cornerHeight*2 + 1 + 2);
                
            // Draw the four corners
            g.drawImage(cornerImage, -1, -1, 
                        Graphics.BOTTOM | Graphics.RIGHT);
            g.drawImage(cornerImage, -1, frameHeight + 1, 
                        Graphics.TOP | Graphics.RIGHT);
            g.drawImage(cornerImage, frameWidth + 1, -1, 
                        Graphics.BOTTOM | Graphics.LEFT);
            g.drawImage(cornerImage, frameWidth + 1, frameHeight + 1, 
                        Graphics.TOP | Graphics.LEFT);
            
            // Tile the vertical frame sides with the corner image
            for (int i = frameHeight % cornerHeight / 2; i <= 
                 frameHeight - cornerHeight; i += cornerHeight) {
                
                g.drawImage(cornerImage, -1, i, 
                            Graphics.TOP | Graphics.RIGHT);
                g.drawImage(cornerImage, frameWidth + 1, i, 
                            Graphics.TOP | Graphics.LEFT);
            }
            
            // Tile the horizontal frame sides with the corner image
            for (int i = frameWidth % cornerWidth / 2; i <= 
                 frameWidth - cornerWidth; i += cornerWidth) {
                
                g.drawImage(cornerImage, i, -1, 
                            Graphics.BOTTOM | Graphics.LEFT);
                g.drawImage(cornerImage, i, frameHeight + 1, 
                            Graphics.TOP | Graphics.LEFT);
            }
        }
    }
    
    /**
     * Create and return a tile image for the corner of a frame
     */
    private static Image createCornerImage() {
        // A 5x5 white tile with a purple cross in its middle.
        Image      cornerImage = Image.createImage(5, 5);
        Graphics   g = cornerImage.getGraphics();    
        
        // Draw a background for the image
        g.setColor(0xffffff);
        g.fillRect(0, 0, 5, 5);
        
        // Draw the cross hair
        g.setColor(128, 0, 255); 
        g.drawLine(2, 1, 2, 3);
        g.drawLine(1, 2, 3, 2);

        return cornerImage;
    }

    // ************************************************************
    // *                  Canvas methods                          *
    // ************************************************************
    
    /**
     * Draw the memory buffer on the screen
     */
    public final void paint(Graphics g) {
            
        // Clip regions lying wholly inside the image need only the scaled image; redraws touching
        // the border area repaint the whole buffer.
        if (buffer != null) {
            
            int clipX = g.getClipX(); 
            int clipY = g.getClipY();
            
            // Draw the buffer only if the clip area doesn't fit within
            // the image area
            if (clipX < imageX || clipY < imageY  || 
                clipX + g.getClipWidth()  > imageX + imageWidth || 
                clipY + g.getClipHeight() > imageY + imageHeight) {
                
                g.drawImage(buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
            } else {
                g.drawImage(scaledImage, imageX, imageY, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

	public final void commandAction(Command command, Displayable displayable) {
        if (command == searchCommand) {
            new FaceUploadForm(imageData, fileExtension, this, true, demoMode);
        } else if (command == putMeInCommand) {
            new FaceUploadForm(imageData, fileExtension, this, false, demoMode);
        } else if (command == backCommand) {
          // A player is passed only when the photo came from the camera; the preview resumes
          // before returning.
          if (player != null) {
            try {
            	player.start();
            } catch(Exception e) {
                infoForm.deleteAll();
                infoForm.append("Error - Exception:\n" + e.toString());
                J2MEFaceSearchMidlet.display.setCurrent(infoForm);            	
                return;
            }
          }
          J2MEFaceSearchMidlet.display.setCurrent(returnTo);
        } else if (command == okCommand) {
            // Ok on the error form goes on to where Back leads.
            J2MEFaceSearchMidlet.display.setCurrent(returnTo);
        }
	}


    /**
     * Scale the image by factor/divisor, copying one pixel at a time
     * through a 1x1 clip
     */
    private static Image scaleImage(Image source, int factor, int divisor) {
        
        int w1 = source.getWidth();
        int h1 = source.getHeight();
        // New size is factor/divisor of the original: 352x416 at 5/10 gives 176x208.
        int w2 = w1 * factor / divisor;
        int h2 = h1 * factor / divisor;
                
        Image temp = Image.createImage(w2, h2);
        Graphics g = temp.getGraphics();
        
        for (int y = 0; y < h2; y++) {
            for (int x = 0; x < w2; x++) {
                // Each target pixel (x, y) is copied from source pixel (x*w1/w2, y*h1/h2) by
                // offsetting the whole source so that pixel lands under a 1x1 clip.
                g.setClip(x, y, 1, 1);
                g.drawImage(source, x - (x * w1 / w2), y - (y * h1 / h2), 
                            Graphics.LEFT | Graphics.TOP);
            }
        }
        
        // Returns an immutable copy of the mutable scratch image.
        return Image.createImage(temp);
    }

      
}
