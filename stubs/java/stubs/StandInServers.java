package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-ins for the servers the library talks to, all serving the files of one folder on this
 * machine (127.0.0.1):
 * - the site's JSON API (HTTP): "?web_hash=..&fsize=..&session_key=.." answers {"xm":[{...}]}
 *   for the file whose MD5 (hex) is web_hash; "/files/NAME" sends that file (an smi_url);
 * - the IDC file server: a packed IDC download request (path, start, end) gets those bytes;
 * - the search server on ports 63100-63107: a member-list request gets the file's grid hash
 *   (its SHA-256, hex) and "ip|port|..." of the grid members;
 * - grid members: a DTM_FILE_DOWNLOAD_HASH_START request (grid hash, start, end) gets those bytes;
 * - the traffic log collector on ports 63300-63307: prints each report line it receives.
 * The client reaches search.example and traffic.log.example through stubs/hosts.
 *
 * Start: java stubs.StandInServers FOLDER [SITE_PORT IDC_PORT GRID_PORT...]
 */
public class StandInServers {
    public static final String SITE_CODE = "standin-site-0001";
    static final int SEARCH_PORT = 63100, TRAFFIC_PORT = 63300, PORTS = 8;
    static final int HEADER = 12, TAIL = 4;
    static final int DTS_PEER_HASH_SEARCH_PLAINTEXT = 58000;

    final File folder;
    final List<ServerSocket> sockets = new ArrayList<>();
    final List<Integer> gridPorts = new ArrayList<>();
    HttpServer site;
    public int sitePort, idcPort;
    /** Bytes sent by the IDC stand-in and by the grid members. */
    public final AtomicLong idcBytes = new AtomicLong(), gridBytes = new AtomicLong();
    /** Report lines the traffic log collector received. */
    public final List<String> reports = new CopyOnWriteArrayList<>();
    final Map<String, String[]> hashes = new HashMap<>();

    public StandInServers(File folder) {
        this.folder = folder;
    }

    public static void main(String[] args) throws Exception {
        StandInServers s = new StandInServers(new File(args[0]));
        int[] ports = new int[Math.max(0, args.length - 3)];
        for (int i = 0; i < ports.length; i++) ports[i] = Integer.parseInt(args[3 + i]);
        s.start(args.length > 1 ? Integer.parseInt(args[1]) : 8080, args.length > 2 ? Integer.parseInt(args[2]) : 9000,
                ports.length > 0 ? ports : new int[]{9101, 9102});
        System.out.println("site API  http://127.0.0.1:" + s.sitePort + "/  IDC 127.0.0.1:" + s.idcPort + "  grid " + s.gridPorts);
        for (File f : s.files()) {
            System.out.println(f.getName() + "  web_hash=" + s.hashesOf(f)[0] + "  fsize=" + f.length());
        }
    }

    /** Port 0 takes any free port; the search and traffic ports are the ones the client names. */
    public void start(int sitePortWanted, int idcPortWanted, int... gridPortsWanted) throws IOException {
        site = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), sitePortWanted), 0);
        site.createContext("/", this::siteRequest);
        site.start();
        sitePort = site.getAddress().getPort();
        idcPort = listen(idcPortWanted, this::idcRequest);
        for (int p : gridPortsWanted) gridPorts.add(listen(p, this::gridRequest));
        for (int i = 0; i < PORTS; i++) {
            listen(SEARCH_PORT + i, this::searchRequest);
            listen(TRAFFIC_PORT + i, this::trafficReport);
        }
    }

    public void stop() {
        if (site != null) site.stop(0);
        for (ServerSocket s : sockets) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    interface Handler {
        void handle(byte[] data, Socket sock) throws IOException;
    }

    int listen(int port, Handler handler) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        sockets.add(server);
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket sock = server.accept();
                    new Thread(() -> serve(sock, handler)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        t.setDaemon(true);
        t.start();
        return server.getLocalPort();
    }

    /** Reads one packet (12-byte header with the total length, data, 4-byte tail) and answers it. */
    static void serve(Socket sock, Handler handler) {
        try (Socket s = sock) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            byte[] header = new byte[HEADER];
            in.readFully(header);
            ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            h.getInt();
            h.getInt();
            byte[] data = new byte[h.getInt()];
            in.readFully(data);
            in.readFully(new byte[TAIL]);
            handler.handle(data, s);
        } catch (IOException ignored) {
        }
    }

    static String text(byte[] data, int from, int to) {
        int end = from;
        while (end < to && data[end] != 0) end++;
        return new String(data, from, end - from, StandardCharsets.US_ASCII);
    }

    static long le64(byte[] data, int at) {
        return ByteBuffer.wrap(data, at, 8).order(ByteOrder.LITTLE_ENDIAN).getLong();
    }

    List<File> files() {
        List<File> out = new ArrayList<>();
        File[] all = folder.listFiles();
        if (all != null) for (File f : all) if (f.isFile()) out.add(f);
        return out;
    }

    /** MD5 and SHA-256 of the file, hex, kept while its size and time stay the same. */
    public synchronized String[] hashesOf(File f) throws IOException {
        String key = f.getPath() + ":" + f.length() + ":" + f.lastModified();
        String[] h = hashes.get(key);
        if (h == null) {
            try (InputStream in = new java.io.FileInputStream(f)) {
                MessageDigest md5 = MessageDigest.getInstance("MD5"), sha = MessageDigest.getInstance("SHA-256");
                byte[] buf = new byte[65536];
                for (int n; (n = in.read(buf)) > 0; ) {
                    md5.update(buf, 0, n);
                    sha.update(buf, 0, n);
                }
                h = new String[]{hex(md5.digest()), hex(sha.digest())};
            } catch (java.security.NoSuchAlgorithmException e) {
                throw new IOException(e);
            }
            hashes.put(key, h);
        }
        return h;
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /** The file whose hash (0: web, 1: grid) is the given one, or null. */
    File byHash(int which, String hash) throws IOException {
        for (File f : files()) if (hashesOf(f)[which].equalsIgnoreCase(hash)) return f;
        return null;
    }

    /** A path inside the folder, or null for one that leaves it. */
    File inFolder(String path) throws IOException {
        File f = new File(folder, path);
        return f.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator) && f.isFile() ? f : null;
    }

    /** Sends bytes [start, end) of the file, as far as it has them, and counts them. */
    static void sendRange(File f, long start, long end, OutputStream out, AtomicLong counter) throws IOException {
        if (f == null) return;
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            end = Math.min(end, raf.length());
            raf.seek(Math.max(0, start));
            byte[] buf = new byte[65536];
            for (long pos = Math.max(0, start); pos < end; ) {
                int n = raf.read(buf, 0, (int) Math.min(buf.length, end - pos));
                if (n <= 0) break;
                out.write(buf, 0, n);
                counter.addAndGet(n);
                pos += n;
            }
            out.flush();
        }
    }

    /** IDC request: action at 0, path from 4, start at 520, end at 528. */
    void idcRequest(byte[] data, Socket sock) throws IOException {
        sendRange(inFolder(text(data, 4, 520)), le64(data, 520), le64(data, 528), sock.getOutputStream(), idcBytes);
    }

    /** Grid member request: grid hash from 0, start at 65, end at 73. */
    void gridRequest(byte[] data, Socket sock) throws IOException {
        sendRange(byHash(1, text(data, 0, 65)), le64(data, 65), le64(data, 73), sock.getOutputStream(), gridBytes);
    }

    /**
     * Member-list request: site code at 0, file hash at 32. The answer's data is the 236-byte
     * request part with the grid hash at 160, then the member list and a closing zero.
     */
    void searchRequest(byte[] data, Socket sock) throws IOException {
        File f = byHash(0, text(data, 32, 160));
        byte[] body = new byte[236];
        System.arraycopy(data, 0, body, 0, Math.min(data.length, 236));
        String members = "";
        if (f != null) {
            byte[] grid = hashesOf(f)[1].getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(grid, 0, body, 160, grid.length);
            StringBuilder sb = new StringBuilder();
            for (int p : gridPorts) sb.append(sb.length() > 0 ? "|" : "").append("127.0.0.1|").append(p);
            members = sb.toString();
        }
        byte[] list = members.getBytes(StandardCharsets.US_ASCII);
        byte[] answer = new byte[236 + list.length + 1];
        System.arraycopy(body, 0, answer, 0, 236);
        System.arraycopy(list, 0, answer, 236, list.length);
        sock.getOutputStream().write(pack(DTS_PEER_HASH_SEARCH_PLAINTEXT, answer));
        sock.getOutputStream().flush();
    }

    static byte[] pack(int cid, byte[] data) {
        ByteBuffer b = ByteBuffer.allocate(HEADER + data.length + TAIL).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(cid).putInt(HEADER + data.length + TAIL).putInt(data.length).put(data).put("    ".getBytes(StandardCharsets.US_ASCII));
        return b.array();
    }

    void trafficReport(byte[] data, Socket sock) {
        String line = new String(data, StandardCharsets.US_ASCII);
        reports.add(line);
        System.out.println("traffic log: " + line);
    }

    /** Site API: the JSON for ?web_hash=&fsize=, or a file under /files/. */
    void siteRequest(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] answer;
        if (path.startsWith("/files/")) {
            File f = inFolder(path.substring("/files/".length()));
            if (f == null) {
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            ex.sendResponseHeaders(200, f.length());
            sendRange(f, 0, f.length(), ex.getResponseBody(), new AtomicLong());
            ex.close();
            return;
        }
        Map<String, String> q = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            for (String kv : query.split("&")) {
                int eq = kv.indexOf('=');
                if (eq > 0) q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
            }
        }
        StringBuilder json = new StringBuilder("{\"xm\":[");
        File f = q.get("web_hash") == null ? null : byHash(0, q.get("web_hash"));
        if (f != null && String.valueOf(f.length()).equals(q.get("fsize"))) {
            String name = f.getName();
            int dot = name.lastIndexOf('.');
            File smi = new File(folder, (dot > 0 ? name.substring(0, dot) : name) + ".smi");
            json.append("{\"site_key\":\"").append(SITE_CODE)
                    .append("\",\"file_name\":\"").append(quote(name))
                    .append("\",\"web_hash\":\"").append(hashesOf(f)[0])
                    .append("\",\"file_size\":").append(f.length())
                    .append(",\"idc_server_ip\":\"127.0.0.1\",\"idc_server_port\":\"").append(idcPort)
                    .append("\",\"idc_file_path\":\"").append(quote(name))
                    .append("\",\"idc_smi_ip\":\"127.0.0.1\",\"idc_smi_port\":\"").append(idcPort)
                    .append("\",\"idc_smi_path\":\"").append(smi.isFile() ? quote(smi.getName()) : "")
                    .append("\"}");
        }
        answer = json.append("]}").toString().getBytes(Charset.forName("EUC-KR"));
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=euc-kr");
        ex.sendResponseHeaders(200, answer.length);
        ex.getResponseBody().write(answer);
        ex.close();
    }

    static String quote(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
