// Stand-in for the Google Maps elevation web service (XML output) that fragment_map.getElevation
// calls. A small local HTTP server, bound to 127.0.0.1 only:
//     java stubs/elevation/ElevationServer.java PORT      (PORT 0 = any free port; it is printed)
// It answers any path with a query path=lat1,lng1|lat2,lng2&samples=N ('|' may come as %7C; other
// parameters such as key are ignored) with N samples spread evenly along the great circle from
// point 1 to point 2, the first at point 1 and the last at point 2. A query it cannot read gets
// status INVALID_REQUEST and HTTP 400. Every tag sits on its own line, as getElevation needs.
//
// Terrain model (elevation in metres, lat/lng in degrees), computed for every sample:
//     h(lat, lng) = 250 + 150 * sin(2*pi*lat/0.17) * cos(2*pi*lng/0.23) + 60 * sin(2*pi*(lat+lng)/0.045)
// i.e. rolling hills with a ~20 km pattern plus ~5 km ridges, between 40 m and 460 m. The reported
// resolution is a fixed 30 m.
package elevation;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class ElevationServer {
    private final HttpServer server;

    /** Binds 127.0.0.1:port (0 = any free port) and starts answering. */
    public ElevationServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
    }

    /** The port actually bound. */
    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static double elevation(double lat, double lng) {
        return 250 + 150 * Math.sin(2 * Math.PI * lat / 0.17) * Math.cos(2 * Math.PI * lng / 0.23)
                + 60 * Math.sin(2 * Math.PI * (lat + lng) / 0.045);
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String body;
        int code;
        try {
            body = samples(exchange.getRequestURI().getRawQuery());
            code = 200;
        } catch (RuntimeException e) {
            body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ElevationResponse>\n <status>INVALID_REQUEST</status>\n</ElevationResponse>\n";
            code = 400;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** The OK response for a query; throws on a query it cannot read. */
    private static String samples(String query) {
        String path = null;
        int n = 0;
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].equals("path")) path = URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
            else if (kv[0].equals("samples")) n = Integer.parseInt(kv[1]);
        }
        String[] points = path.split("\\|");
        if (points.length != 2 || n < 1) throw new IllegalArgumentException(query);
        double[] a = point(points[0]);
        double[] b = point(points[1]);

        // Unit vectors of both points; a sample at fraction f of the angle w between them is
        // (sin((1-f)w) a + sin(f w) b) / sin w (spherical interpolation).
        double[] va = vector(a[0], a[1]);
        double[] vb = vector(b[0], b[1]);
        double w = Math.acos(Math.max(-1, Math.min(1, va[0] * vb[0] + va[1] * vb[1] + va[2] * vb[2])));

        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ElevationResponse>\n <status>OK</status>\n");
        for (int i = 0; i < n; i++) {
            double f = n == 1 ? 0 : (double) i / (n - 1);
            double lat, lng;
            if (i == 0 || w < 1e-12) {
                lat = a[0];
                lng = a[1];
            } else if (i == n - 1) {
                lat = b[0];
                lng = b[1];
            } else {
                double ka = Math.sin((1 - f) * w) / Math.sin(w);
                double kb = Math.sin(f * w) / Math.sin(w);
                double x = ka * va[0] + kb * vb[0], y = ka * va[1] + kb * vb[1], z = ka * va[2] + kb * vb[2];
                lat = Math.toDegrees(Math.atan2(z, Math.sqrt(x * x + y * y)));
                lng = Math.toDegrees(Math.atan2(y, x));
            }
            // Rounded as printed, so the elevation belongs to the point reported.
            lat = Math.round(lat * 1e7) / 1e7;
            lng = Math.round(lng * 1e7) / 1e7;
            xml.append(" <result>\n  <location>\n")
                    .append(String.format(Locale.ROOT, "   <lat>%.7f</lat>\n", lat))
                    .append(String.format(Locale.ROOT, "   <lng>%.7f</lng>\n", lng))
                    .append("  </location>\n")
                    .append(String.format(Locale.ROOT, "  <elevation>%.7f</elevation>\n", elevation(lat, lng)))
                    .append("  <resolution>30.0000000</resolution>\n </result>\n");
        }
        return xml.append("</ElevationResponse>\n").toString();
    }

    private static double[] point(String text) {
        String[] parts = text.split(",");
        if (parts.length != 2) throw new IllegalArgumentException(text);
        return new double[]{Double.parseDouble(parts[0]), Double.parseDouble(parts[1])};
    }

    private static double[] vector(double lat, double lng) {
        double la = Math.toRadians(lat), lo = Math.toRadians(lng);
        return new double[]{Math.cos(la) * Math.cos(lo), Math.cos(la) * Math.sin(lo), Math.sin(la)};
    }

    public static void main(String[] args) throws IOException {
        ElevationServer server = new ElevationServer(Integer.parseInt(args[0]));
        System.out.println("ElevationServer on http://127.0.0.1:" + server.getPort() + "/");
    }
}
