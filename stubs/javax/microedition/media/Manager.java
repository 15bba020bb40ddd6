/*
 * Stand-in for the phone's javax.microedition.media.Manager, put ahead of MicroEmulator's on the
 * class path: it gives the camera (capture://video) that MicroEmulator lacks, and nothing else.
 */
package javax.microedition.media;

import java.util.Arrays;

public final class Manager {

    private static final String[] CONTENT_TYPES = {"image/png", "image/jpeg"};
    private static final String[] PROTOCOLS = {"capture"};

    public static String[] getSupportedContentTypes(String protocol) {
        return protocol == null || protocol.equals("capture")
            ? (String[]) CONTENT_TYPES.clone() : new String[0];
    }

    public static String[] getSupportedProtocols(String contentType) {
        return contentType == null || Arrays.asList(CONTENT_TYPES).contains(contentType)
            ? (String[]) PROTOCOLS.clone() : new String[0];
    }

    public static Player createPlayer(String locator) throws MediaException {
        if (!"capture://video".equals(locator)) {
            throw new MediaException("Unsupported locator: " + locator);
        }
        return new CapturePlayer();
    }
}
