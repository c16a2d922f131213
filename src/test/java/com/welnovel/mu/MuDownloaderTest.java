/*
 * Exercises MuDownloader's private download, sha256 and extract steps by reflection, on an
 * instance built around a temporary GameStudio home. download is checked against a DownloadServer
 * serving a zip and against a plain HttpServer that ignores Range. sha256 is checked against a
 * single flipped byte. extract is checked against a zip that mixes Data entries, other folders and
 * a path leaving home.
 */
package com.welnovel.mu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.DownloadServer;

/**
 * The steps after the catalog's signature, which the stand-in server can't pass: they are
 * private, so they are called here by reflection.
 */
@RunWith(RobolectricTestRunner.class)
public class MuDownloaderTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File home;
    private MuDownloader downloader;

    @Before
    public void downloader() throws Exception {
        home = tmp.newFolder("GameStudio");
        // The File constructor is not public, so it is opened with setAccessible.
        Constructor<MuDownloader> make = MuDownloader.class.getDeclaredConstructor(File.class);
        make.setAccessible(true);
        downloader = make.newInstance(home);
    }

    /**
     * The method is looked up by exact parameter types, so a primitive parameter must be given as
     * long.class, not Long.class.
     */
    private Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method method = MuDownloader.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        try {
            return method.invoke(downloader, args);
        } catch (InvocationTargetException e) {
            // Unwraps the reflection wrapper so tests catch and check the downloader's own
            // exception and message.
            throw (Exception) e.getCause();
        }
    }

    private void download(String url, File part, long size) throws Exception {
        call("download", new Class<?>[] {URL.class, File.class, long.class}, new URL(url), part, size);
    }

    /**
     * Arguments alternate entry name and UTF-8 text, so their count must be even.
     */
    private File zip(String... namesAndTexts) throws IOException {
        File zip = tmp.newFile();
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes("UTF-8"));
            }
        }
        return zip;
    }

    /**
     * Lowercase hex SHA-256, 64 characters, the form placed in the client URL below.
     */
    private static String sha(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : java.security.MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    @Test
    public void downloadResumesWithRangeRestartsOn200AndFailsShort() throws Exception {
        File zip = zip("Data/Custom/Config.kyron", "escala e mapas");
        byte[] bytes = Files.readAllBytes(zip.toPath());
        File part = new File(home, "MuCliente.zip.part");
        DownloadServer server = new DownloadServer(zip, 0);
        try {
            // The file name carries the hash of the zip's bytes.
            String url = server.url() + "client-" + sha(bytes) + ".zip";
            // The .part's bytes stay as they are: only the rest is asked for.
            byte[] resumed = bytes.clone();
            // The first 40 bytes are zeroed in the expected result and written as the .part; if
            // download fetched the whole file again, they would come back as the real bytes and
            // the check would fail.
            Arrays.fill(resumed, 0, 40, (byte) 0);
            Files.write(part.toPath(), Arrays.copyOf(resumed, 40));
            download(url, part, bytes.length);
            assertArrayEquals(resumed, Files.readAllBytes(part.toPath()));
            part.delete();
            try {
                // Asking for 10 bytes more than exist makes the stream end early; the message
                // names the byte count reached, which is the zip's full length.
                download(url, part, bytes.length + 10);
                fail("a short stream must fail");
            } catch (IOException e) {
                assertEquals("download interrompido em " + bytes.length, e.getMessage());
            }
        } finally {
            server.stop();
        }
        // A server that ignores Range answers 200 with the whole file.
        HttpServer plain = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        plain.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        plain.start();
        try {
            Files.write(part.toPath(), new byte[60]);
            download("http://127.0.0.1:" + plain.getAddress().getPort() + "/client.zip", part, bytes.length);
            assertArrayEquals(bytes, Files.readAllBytes(part.toPath()));
        } finally {
            plain.stop(0);
        }
    }

    @Test
    public void sha256TellsACorruptDownload() throws Exception {
        byte[] bytes = "conteudo do cliente".getBytes("UTF-8");
        File part = new File(home, "MuCliente.zip.part");
        Files.write(part.toPath(), bytes);
        Class<?>[] types = {File.class, long.class};
        assertEquals(sha(bytes), call("sha256", types, part, (long) bytes.length));
        // Flipping the low bit of byte 3 is enough to change the digest.
        bytes[3] ^= 1;
        Files.write(part.toPath(), bytes);
        assertNotEquals(sha("conteudo do cliente".getBytes("UTF-8")), call("sha256", types, part, (long) bytes.length));
    }

    @Test
    public void extractTakesDataOnlyKeepsSizedFilesAndStaysInHome() throws Exception {
        new File(home, "Data").mkdirs();
        // The existing file and the zip's entry are both 9 bytes long, "mapa novo" and "mapa
        // AAAA", so extract keeps the one already there.
        MuPaths.write(new File(home, "Data/Mapa.bmd"), "mapa novo");
        call("extract", new Class<?>[] {File.class}, zip("Data/Mapa.bmd", "mapa AAAA", "data/Custom/Config.kyron", "x",
                "Outros/leia.txt", "fora", "leia.txt", "fora"));
        assertEquals("mapa novo", MuPaths.read(new File(home, "Data/Mapa.bmd"), 100));
        // The lowercase data/ entry is extracted too, so the Data prefix matches in any case, and
        // the written path keeps the entry's own case.
        assertEquals("x", MuPaths.read(new File(home, "data/Custom/Config.kyron"), 100));
        // Entries outside Data, whether in another folder or at the zip's root, are not written.
        assertFalse(new File(home, "Outros").exists());
        assertFalse(new File(home, "leia.txt").exists());
        try {
            // A Data entry whose .. segments climb above home is refused with an exception naming
            // the entry, and nothing lands next to home.
            call("extract", new Class<?>[] {File.class}, zip("Data/../../fora.txt", "fora"));
            fail("a path out of the game folder must be refused");
        } catch (Exception e) {
            assertEquals("Pacote com caminho inválido: Data/../../fora.txt", e.getMessage());
        }
        assertFalse(new File(home.getParentFile(), "fora.txt").exists());
    }
}
