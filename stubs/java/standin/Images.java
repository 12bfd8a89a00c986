/*
 * Stand-in for the image host that smart object content names: serves the PNG files of stubs/data
 * at /images/<file>.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;

final class Images {

    static void serve(HttpServer http) {
        http.createContext("/images/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/images/".length());
            try (InputStream in = Images.class.getClassLoader().getResourceAsStream("stubs/" + name)) {
                if (in == null || !name.endsWith(".png") || name.contains("/")) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                byte[] png = in.readAllBytes();
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                exchange.sendResponseHeaders(200, png.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(png);
                }
            } finally {
                exchange.close();
            }
        });
    }
}
