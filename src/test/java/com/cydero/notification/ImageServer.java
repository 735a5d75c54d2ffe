/*
 * Serves generated PNG images over HTTP on the loopback interface so notification code can
 * download real images in tests. The constructor binds a free port, registers one handler for
 * every path and starts serving at once. Callers build addresses with url() and must call close()
 * to stop the server. The handler appends each request path to requests before answering, so a
 * test can count fetches.
 */
package com.cydero.notification;

import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.ArrayList;

import javax.imageio.ImageIO;

/**
 * Serves PNG images on 127.0.0.1: /WxH.png is a solid image of that size; /cut.pak drops the connection after the
 * first bytes; any other path is 404.
 */
public final class ImageServer implements AutoCloseable {
    private final HttpServer server;
    /**
     * Synchronized because the handler adds paths on server threads while tests read the list on
     * the test thread.
     */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    public ImageServer() throws IOException {
        // Port 0 lets the operating system choose a free port; url() reads the bound port back
        // from the server address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            if (path.equals("/cut.pak")) {
                // A length of 0 declares a chunked body with no fixed size, so the client cannot
                // tell that the body ended early. The exception thrown after 1024 zero bytes
                // aborts the exchange mid-stream.
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(new byte[1024]);
                exchange.getResponseBody().flush();
                throw new IOException("connection dropped");
            }
            byte[] body = null;
            if (path.matches("/\\d+x\\d+\\.png")) {
                // Drops the leading slash and the ".png" suffix and splits on "x": "/300x200.png"
                // becomes "300x200", giving width 300 and height 200.
                String[] size = path.substring(1, path.length() - 4).split("x");
                BufferedImage image = new BufferedImage(Integer.parseInt(size[0]), Integer.parseInt(size[1]), BufferedImage.TYPE_INT_RGB);
                image.getGraphics().setColor(Color.ORANGE);
                image.getGraphics().fillRect(0, 0, image.getWidth(), image.getHeight());
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image, "png", png);
                body = png.toByteArray();
            }
            // -1 tells the server no body follows, which is used for the 404. A found image sends
            // its exact byte count.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for exchanges still in progress.
        server.stop(0);
    }
}
