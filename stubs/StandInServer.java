// Stand-in for the activation and config servers (activation.example, config.example), which do not
// exist here. It listens on loopback as an HTTPS proxy: it answers CONNECT, then speaks TLS as either
// host with the self-signed certificate in stubs/standin.p12.
// activation.example is a licence check and always refuses (403). config.example serves
// stubs/configs/CODE/SERVER.conf for /get/CODE/SERVER, or 404 where there is none.
// Run: java stubs/StandInServer.java PORT KEYSTORE PASSWORD (from the project root)
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import javax.net.ssl.*;

public class StandInServer {
    public static void main(String[] args) throws Exception {
        char[] password = args[2].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[1])) { keys.load(in, password); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
            while (true) {
                Socket client = server.accept();
                new Thread(() -> serve(client, tls.getSocketFactory())).start();
            }
        }
    }

    static void serve(Socket client, SSLSocketFactory tls) {
        try (client) {
            String[] connect = readHead(client.getInputStream()).split(" ");
            OutputStream out = client.getOutputStream();
            if (!connect[0].equals("CONNECT")) {
                out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            String host = connect[1].split(":")[0];
            out.write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            try (SSLSocket secure = (SSLSocket) tls.createSocket(client, host, 443, true)) {
                secure.setUseClientMode(false);
                String path = readHead(secure.getInputStream()).split(" ")[1];
                respond(secure.getOutputStream(), host, path);
            }
        } catch (Exception e) {
            System.err.println("stand-in: " + e);
        }
    }

    static void respond(OutputStream out, String host, String path) throws IOException {
        int status = 404;
        byte[] body = new byte[0];
        String[] parts = path.split("/");
        if (host.equals("activation.example")) {
            status = 403;
        } else if (host.equals("config.example") && parts.length == 4 && parts[1].equals("get")
                && parts[2].matches("[A-Za-z0-9_-]+") && parts[3].matches("[A-Za-z0-9_-]+")) {
            Path file = Paths.get("stubs", "configs", parts[2], parts[3] + ".conf");
            if (Files.isRegularFile(file)) {
                status = 200;
                body = Files.readAllBytes(file);
            }
        }
        System.out.println("stand-in: " + host + path + " -> " + status);
        out.write(("HTTP/1.1 " + status + " \r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    /** Reads up to the blank line byte by byte, so nothing after the head is swallowed. */
    static String readHead(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        int b;
        while ((b = in.read()) != -1) {
            head.append((char) b);
            if (head.length() >= 4 && head.lastIndexOf("\r\n\r\n") == head.length() - 4) break;
        }
        return head.toString();
    }
}
