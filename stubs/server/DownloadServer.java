// Stand-in for the game's download server, which can't be reached from here. It serves what
// MuDownloader asks for: "latest.json" (a catalog of the zip, signed) and "client-<sha256>.zip",
// with Range. It signs with a key of its own, not the maker's, so the app refuses its catalog.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class DownloadServer {

    private final HttpServer http;
    private final byte[] zip;
    private final String sha;
    private final byte[] catalog;

    /** Serves input, a zip file or a folder that it zips, on the loopback port given (0: any). */
    public DownloadServer(File input, int port) throws Exception {
        zip = input.isDirectory() ? zipFolder(input.toPath()) : Files.readAllBytes(input.toPath());
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(zip)) hex.append(String.format("%02x", b));
        sha = hex.toString();
        catalog = catalog();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::answer);
        http.start();
    }

    /** The address to give MuDownloader as its feed, ending in "/". */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(1);
        if (name.equals("latest.json")) {
            send(exchange, 200, catalog, null);
        } else if (name.equals("client-" + sha + ".zip")) {
            String range = exchange.getRequestHeaders().getFirst("Range");
            int from = range != null && range.matches("bytes=\\d+-") ? Integer.parseInt(range.replaceAll("\\D", "")) : -1;
            if (from < 0) send(exchange, 200, zip, null);
            else if (from >= zip.length) send(exchange, 416, new byte[0], "bytes */" + zip.length);
            else send(exchange, 206, java.util.Arrays.copyOfRange(zip, from, zip.length),
                    "bytes " + from + "-" + (zip.length - 1) + "/" + zip.length);
        } else {
            send(exchange, 404, new byte[0], null);
        }
    }

    /** The catalog of the zip, signed with a key made here: the maker's private key isn't had. */
    private byte[] catalog() throws Exception {
        byte[] payload = ("{\"Archive\":{\"Path\":\"client-" + sha + ".zip\",\"Sha256\":\"" + sha
                + "\",\"Size\":" + zip.length + "}}").getBytes(StandardCharsets.UTF_8);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair own = generator.generateKeyPair();
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(own.getPrivate());
        signer.update(payload);
        Base64.Encoder base64 = Base64.getEncoder();
        return ("{\"Payload\":\"" + base64.encodeToString(payload) + "\",\"Signature\":\""
                + base64.encodeToString(signer.sign()) + "\"}").getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int code, byte[] body, String contentRange) throws IOException {
        if (contentRange != null) exchange.getResponseHeaders().set("Content-Range", contentRange);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] zipFolder(Path folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(folder)) {
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (Path file : files) {
                out.putNextEntry(new ZipEntry(folder.relativize(file).toString().replace(File.separatorChar, '/')));
                out.write(Files.readAllBytes(file));
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
