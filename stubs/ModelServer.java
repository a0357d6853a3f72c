/*
 * Stand-in for the on-device model's download server, which can't be had here: a small HTTP file
 * server on this machine that serves a generated model file of a few megabytes at the address of
 * R.string.model_url (http://127.0.0.1:18080/xinsu-model.bin), at about the pace of a phone's
 * network link so that a download shows its progress.
 *
 * Start: java stubs/ModelServer.java [port]
 */
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Random;

public class ModelServer {
    static final int SIZE = 4 * 1024 * 1024;
    static final int CHUNK = 128 * 1024;
    static final long PAUSE_MS = 50;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        byte[] model = new byte[SIZE];
        new Random(2107).nextBytes(model);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/xinsu-model.bin", ex -> {
            if (!"GET".equals(ex.getRequestMethod())) {
                ex.sendResponseHeaders(405, -1);
                ex.close();
                return;
            }
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            ex.sendResponseHeaders(200, model.length);
            try (OutputStream out = ex.getResponseBody()) {
                for (int off = 0; off < model.length; off += CHUNK) {
                    out.write(model, off, Math.min(CHUNK, model.length - off));
                    out.flush();
                    Thread.sleep(PAUSE_MS);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        System.out.println("model server on http://127.0.0.1:" + port + "/xinsu-model.bin");
    }
}
