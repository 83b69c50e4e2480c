/*
 * Stand-in for the portal server (portal1.navhost.example) that se.pridatra.lp.com.RequestLoader
 * talks to, which cannot be had. A plain HTTP/1.0 server for both client transports (HttpConnection
 * and the raw socket), answering every request type of RequestLoader.run from the request itself
 * and a small place table (Places). Licence functions (register3, testaccount, activationFallback,
 * upgrade2, version) are always refused with 'F' + text, and no reply carries a user code: the
 * envelope state is 0 and the code absent. Nothing here checks or makes a key.
 *
 * Point the client at it with the system properties portal.host, portal.port and portal.altPort.
 * Run: java portal.PortalServer [port]   (default 8080), or start()/stop() in-process.
 */
package portal;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

public class PortalServer implements Runnable {

    private static final String REFUSAL =
        "Lisens og registrering finnes ikke hos denne lokale stand-in for portalserveren.";
    /** Licence types: register3, version, upgrade2, testaccount, activationFallback. */
    private static final List<Integer> LICENCE = Arrays.asList(12, 14, 19, 21, 27);

    private final int port;
    private ServerSocket socket;
    private Thread thread;
    private volatile boolean redirect;
    /** Everything the stand-in keeps: favourites, sent destinations, reports, routes, messages. */
    public final Handlers state = new Handlers();

    /** @param port the port to listen on; 0 picks a free one */
    public PortalServer(int port) {
        this.port = port;
    }

    /**
     * Starts listening in a background thread.
     *
     * @return the port listened on
     */
    public synchronized int start() throws IOException {
        socket = new ServerSocket(port);
        thread = new Thread(this, "portal-stand-in");
        thread.setDaemon(true);
        thread.start();
        return socket.getLocalPort();
    }

    public synchronized void stop() throws IOException {
        if (socket != null)
            socket.close();
        socket = null;
    }

    public int getPort() {
        return socket == null ? -1 : socket.getLocalPort();
    }

    /**
     * When on, every request without a body is first answered with 302 and a relative Location to
     * the same request, as a portal node hand-over would be; the client then follows it.
     */
    public void setRedirect(boolean on) {
        redirect = on;
    }

    public void run() {
        ServerSocket s = socket;
        while (s != null && !s.isClosed()) {
            try {
                final Socket client = s.accept();
                new Thread(() -> serve(client), "portal-request").start();
            } catch (IOException e) {
                if (!s.isClosed())
                    e.printStackTrace();
            }
        }
    }

    /** Reads one request: headers up to the blank line, then Content-Length bytes of body. */
    private void serve(Socket client) {
        try (Socket c = client) {
            c.setSoTimeout(30000);
            InputStream in = c.getInputStream();
            String head = readHead(in);
            String[] lines = head.split("\r?\n");
            String[] request = lines[0].split(" ");
            int length = 0;
            for (String line : lines)
                if (line.toLowerCase().startsWith("content-length:"))
                    length = Integer.parseInt(line.substring(15).trim());
            byte[] body = readFully(in, length);
            String target = request.length > 1 ? request[1] : "/";
            int scheme = target.indexOf("://");
            if (scheme >= 0)
                target = target.indexOf('/', scheme + 3) < 0 ? "/" : target.substring(target.indexOf('/', scheme + 3));
            respond(c.getOutputStream(), target, body);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b, last = 0;
        while ((b = in.read()) != -1) {
            head.write(b);
            last = (last << 8) | b;
            if (last == 0x0D0A0D0A || (last & 0xFFFF) == 0x0A0A)
                break;
        }
        return new String(head.toByteArray(), StandardCharsets.ISO_8859_1).trim();
    }

    private static byte[] readFully(InputStream in, int length) throws IOException {
        byte[] data = new byte[length];
        int off = 0;
        while (off < length) {
            int n = in.read(data, off, length - off);
            if (n < 0)
                throw new IOException("request body cut short");
            off += n;
        }
        return data;
    }

    /** Writes the reply: 200 with the body, 302 to the same request, or 404 for unknown paths. */
    private void respond(OutputStream out, String target, byte[] body) throws IOException {
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        String query = q < 0 ? "" : target.substring(q + 1);
        byte[] reply = null;
        String status = "404 Not Found";
        String location = null;
        if (path.startsWith("/portal1/")) {
            if (redirect && body.length == 0 && !query.contains("&hop=1")) {
                status = "302 Found";
                location = path + "?" + query.replaceAll("&(enc|transport)=[^&]*", "") + "&hop=1";
            } else {
                reply = answer(path.substring(9), query, body);
                if (reply != null)
                    status = "200 OK";
            }
        }
        if (reply == null)
            reply = new byte[0];
        StringBuilder h = new StringBuilder("HTTP/1.0 ").append(status).append("\r\n");
        if (location != null)
            h.append("Location: ").append(location).append("\r\n");
        h.append("Content-Type: application/octet-stream\r\n");
        h.append("Content-Length: ").append(reply.length).append("\r\n");
        h.append("Connection: close\r\n\r\n");
        out.write(h.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(reply);
        out.flush();
    }

    /** Host/command (Traffic: host/type) of each request type of RequestLoader, by type. */
    private static final List<String> TYPES = Arrays.asList("", "Lookup/adr3", "Lookup/coord", "Lookup/crossing3",
        "Lookup/altPos", "User/destSync10", "Route/route4", "Route/reroute4", "Route/routeInfo1", "Route/mapcompl",
        "Traffic/traffic5", "Traffic/details", "User/register3", "User/message", "User/version", "Lookup/localSearch2",
        "User/subscriptioninfo5", "Lookup/ywp5", "User/reportPos", "User/upgrade2", "User/comcheck2", "User/testaccount",
        "Lookup/pos", "Lookup/destDetails5", "User/transferDestSend2", "User/transferDestGet", "User/tripReport5",
        "User/activationFallback", "", "User/eula", "User/service2", "Traffic/weather", "Map/tiles", "User/serverNotification");

    /**
     * The reply body of a portal request: status1 ('A' when newer server messages wait), licence
     * state 0 and no code (except comcheck2/testaccount), status2, then the handler's body.
     *
     * @return the reply, or null for an unknown request
     */
    byte[] answer(String host, String query, byte[] payload) throws IOException {
        Handlers.Req r = new Handlers.Req();
        r.payload = payload;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            if (name.length() > 0 && !r.q.containsKey(name))
                r.q.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        int type = TYPES.indexOf(host + "/" + r.s(host.equals("Traffic") ? "type" : "cmd"));
        if (type <= 0)
            return null;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        Integer fail = state.failNext.remove(r.s("cmd"));
        if (fail != null) {
            out.writeByte(fail);
            if (fail == 'F')
                Codec.str(out, "Stand-in: " + r.s("cmd") + " er avvist.");
            return buf.toByteArray();
        }
        if (LICENCE.contains(type)) {
            out.writeByte('F');
            Codec.str(out, REFUSAL);
            return buf.toByteArray();
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int status;
        try {
            status = state.handle(type, r, new DataOutputStream(body));
        } catch (IOException | RuntimeException e) {
            out.writeByte('F');
            Codec.str(out, "Stand-in: forespørselen kunne ikke leses (" + e + ").");
            return buf.toByteArray();
        }
        out.writeByte(type != 13 && r.has("mid") && state.hasMessagesAfter(r.i("mid", 0)) ? 'A' : 0);
        if (type != 20 && type != 21) {
            out.writeByte(0);
            Codec.opt(out, null);
        }
        out.writeByte(status);
        if (status == 0)
            body.writeTo(out);
        return buf.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        if (System.getProperty("java.awt.headless") == null)
            System.setProperty("java.awt.headless", "true");
        PortalServer server = new PortalServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        int port = server.start();
        System.out.println("Portal stand-in listening on port " + port
            + " (client: -Dportal.host=localhost -Dportal.port=" + port + " -Dportal.altPort=" + port + ")");
        server.thread.join();
    }
}
