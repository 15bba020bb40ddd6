/*
 * Stand-in for the face server behind http://www.facesearch.example/Face/, which can't be had
 * here. It is reached as the JVM's HTTP proxy, so it gets the absolute URLs the MIDlet asks for.
 * It keeps the faces as image files in one folder; a search ranks them by a simple picture
 * measure (a small grey grid), not by real face matching.
 *
 * Usage: java -cp J2MEFaceSearch-stubs.jar faceserver.FaceServer <port> <faces folder>
 */
package faceserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class FaceServer {

    private static final String UPLOAD = "/Face/handleUploadImagePost.php";
    private static final int GRID = 16;

    private final File faces;

    private FaceServer(File faces) {
        this.faces = faces;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Face server stand-in on port " + server.getAddress().getPort());
    }

    /** Serves the faces in the folder on a loopback port (0 picks a free one). */
    public static HttpServer start(int port, File faces) throws IOException {
        faces.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        final FaceServer handler = new FaceServer(faces);
        server.createContext("/", exchange -> {
            try {
                handler.handle(exchange);
            } catch (IOException e) {
                replyText(exchange, 400, e.getMessage());
            }
        });
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (exchange.getRequestMethod().equals("POST") && path.equals(UPLOAD)) {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            byte[] image = readAll(exchange.getRequestBody());
            int[] grid = grid(image);
            if ("R".equals(query.get("act"))) {
                replyText(exchange, 200, store(image, query.get("ext")));
            } else if ("S".equals(query.get("act"))) {
                search(exchange, grid);
            } else {
                replyText(exchange, 400, "Unknown act " + query.get("act"));
            }
        } else if (exchange.getRequestMethod().equals("GET") && path.startsWith("/Face/")) {
            String name = path.substring("/Face/".length());
            if (!Arrays.asList(names()).contains(name)) {
                replyText(exchange, 404, "No face " + name);
            } else {
                String type = name.endsWith(".png") ? "image/png" : "image/jpeg";
                reply(exchange, 200, type, Files.readAllBytes(new File(faces, name).toPath()));
            }
        } else {
            replyText(exchange, 404, "Nothing at " + path);
        }
    }

    /** Stores the face under the first free name face<N><ext> and returns that name. */
    private synchronized String store(byte[] image, String ext) throws IOException {
        if (!".png".equals(ext) && !".jpg".equals(ext)) {
            throw new IOException("ext must be .png or .jpg, not " + ext);
        }
        int n = 1;
        while (new File(faces, "face" + n + ext).exists()) {
            n++;
        }
        String name = "face" + n + ext;
        Files.write(new File(faces, name).toPath(), image);
        return name;
    }

    /** Answers the two stored faces nearest to the upload, nearest first, then a newline. */
    private void search(HttpExchange exchange, int[] grid) throws IOException {
        String[] names = names();
        if (names.length < 2) {
            replyText(exchange, 404, "Fewer than two faces stored: " + names.length);
            return;
        }
        List<Object[]> ranked = new ArrayList<Object[]>();
        for (String name : names) {
            int[] other = grid(Files.readAllBytes(new File(faces, name).toPath()));
            long distance = 0;
            for (int i = 0; i < grid.length; i++) {
                distance += Math.abs(grid[i] - other[i]);
            }
            ranked.add(new Object[] {distance, name});
        }
        ranked.sort((a, b) -> Long.compare((Long) a[0], (Long) b[0]));
        replyText(exchange, 200, ranked.get(0)[1] + "^" + ranked.get(1)[1] + "\n");
    }

    private String[] names() {
        String[] names = faces.list();
        Arrays.sort(names);
        return names;
    }

    /** The image reduced to a GRID x GRID grey grid. */
    private static int[] grid(byte[] image) throws IOException {
        BufferedImage picture = ImageIO.read(new ByteArrayInputStream(image));
        if (picture == null) {
            throw new IOException("Not an image");
        }
        BufferedImage grey = new BufferedImage(GRID, GRID, BufferedImage.TYPE_BYTE_GRAY);
        grey.getGraphics().drawImage(picture, 0, 0, GRID, GRID, null);
        return grey.getRaster().getPixels(0, 0, GRID, GRID, (int[]) null);
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<String, String>();
        for (String pair : (rawQuery == null ? "" : rawQuery).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return query;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void replyText(HttpExchange exchange, int code, String text) throws IOException {
        reply(exchange, code, "text/plain", text.getBytes("UTF-8"));
    }

    private static void reply(HttpExchange exchange, int code, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
