/*
 * Installs the game client into a home folder on a background thread. The client first fetches
 * latest.json and checks its RSA signature. It then resumes a zip download into a .part file using
 * an HTTP Range request, checks the zip's SHA-256 and extracts only the "Data/" entries. start
 * keeps one shared instance in current. Other threads poll the volatile phase and progress fields
 * and call pause. Because .part, .ok and the sentinel file persist on disk, a later run continues
 * from wherever the previous one stopped.
 */
package com.welnovel.mu;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

/**
 * Baixa, confere e instala o cliente em background: le latest.json, confere a
 * assinatura RSA, baixa o zip com Range, confere o SHA-256 e extrai "Data/".
 * O arquivo "MuBaixando.txt" fica de sentinela durante a instalacao.
 */
final class MuDownloader implements Runnable {

	/**
	 * The system property "mu.feed" overrides the feed. Both "latest.json" and the catalog Path
	 * are appended directly, so the value must end with a slash.
	 */
	static final String FEED = System.getProperty("mu.feed", "https://downloads.example/demo/android/");
	static final String USER_AGENT = "MU GameStudio-Android/1.0.1";
	/**
	 * MuPaths.hasGameData reports no data while this file exists in home.
	 */
	static final String BUSY_FILE = "MuBaixando.txt";

	/** Chave publica que confere a assinatura do catalogo. */
	private static final String KEY_MODULUS =
			"rnO61I4DO06e+Q87Raahl0Xp7dcxaxSCwFQ5H90JaWSD4FsBdE9v4LnSyXlbf92L"
			+ "ISg425u7OK6kNQ5fXAFtJUC59o/gRaDNWFCCVBrAf604p06rmfIdQpnpt14Y3cmt"
			+ "Z7d95B/nUTFXP/yxtVw6ldcCXC86S6GFDroUHIKa4uby8tmoPyXWAsNq4AwC966I"
			+ "GEmFrJWoSw1IiTeCTNGj9Gg+N1ChpEgiYasIl//A63aCunpmN78gfuYwZDuhczPO"
			+ "aPef7mTNOnAecR8DkF4ZQfF8e9TQdJ1va3I0jbgUfOdSP6A3/fP2iZcd+BohVHN4"
			+ "tuMaOfjQ45Jwk1fY+S1Rj0Z6hijyJwMrHhReq7e6qg0Hka/cFSIq7JD3fkGKzSro"
			+ "6NeESmRUWjmvQyzKAeWYKWcAo8F4v4gbn/uOJk2ad83IynEboFzkLUTWJv16PnFy"
			+ "ZFsJX/JByV2dBa1bFJ0ESZVZ7zEdGlvDCS9GP7NKLaNRBsDtsSS1olT9ICAeGyFZ";
	/**
	 * Both key strings are Base64 magnitudes, which fetchCatalog turns into positive BigIntegers.
	 */
	private static final String KEY_EXPONENT = "AQAB";

	/**
	 * running() treats every value from CATALOG to EXTRACT as active, so any new active phase must
	 * be numbered inside that range.
	 */
	static final int IDLE = 0;
	static final int CATALOG = 1;
	static final int DOWNLOAD = 2;
	static final int VERIFY = 3;
	static final int EXTRACT = 4;
	static final int DONE = 5;
	static final int FAILED = 6;
	static final int PAUSED = 7;

	/** Estado e progresso do trabalho, lidos de fora da thread. */
	volatile int phase = IDLE;
	/**
	 * During download and hashing, done and total count bytes. During extraction they count zip
	 * entries. Only download updates speed, in bytes per second.
	 */
	volatile long done;
	volatile long total;
	volatile long speed;
	volatile String message = "";

	private final File home;
	/**
	 * Download and hashing check stop between buffers, extraction between entries, and run during
	 * retry waits. Nothing resets it, so a paused instance ends for good and start creates a new
	 * one.
	 */
	private volatile boolean stop;

	/**
	 * The class lock guards this through the synchronized current and start.
	 */
	private static MuDownloader current;

	private MuDownloader(File home) {
		this.home = home;
	}

	static synchronized MuDownloader current() {
		return current;
	}

	/**
	 * A new worker replaces current only when there is none or the last one ended as FAILED,
	 * PAUSED or DONE. Otherwise the caller gets the running worker. phase is set before the thread
	 * starts so callers see running() at once.
	 */
	static synchronized MuDownloader start(File home) {
		if (current == null || current.phase == FAILED || current.phase == PAUSED
				|| current.phase == DONE) {
			current = new MuDownloader(home);
			current.phase = CATALOG;
			final Thread thread = new Thread(current, "MuDownloader");
			thread.setPriority(Thread.NORM_PRIORITY - 1);
			thread.start();
		}
		return current;
	}

	boolean running() {
		return phase >= CATALOG && phase <= EXTRACT;
	}

	/** "Pausar": interrompe no meio do trecho; o .part volta de onde estava. */
	void pause() {
		stop = true;
	}

	@Override
	public void run() {
		// Pauses and fatal errors end the thread immediately. Any other exception, whether
		// network, JSON or I/O, counts as one attempt and reruns work from the catalog.
		int attempts = 0;
		for (;;) {
			try {
				work();
				phase = DONE;
				return;
			}
			catch (PausedException paused) {
				phase = PAUSED;
				return;
			}
			catch (FatalException fatal) {
				message = fatal.getMessage();
				phase = FAILED;
				return;
			}
			catch (Exception retry) {
				// The 31st ordinary exception gives up. Each wait is 50 × 100 ms = 5 s, cut short
				// as soon as stop is set.
				if (++attempts > 30) {
					message = "Sem conexão: " + retry;
					phase = FAILED;
					return;
				}
				message = "Conexão caiu, tentando de novo (" + attempts + ")...";
				try {
					for (int count = 0; count < 50 && !stop; ++count)
						Thread.sleep(100);
				}
				catch (InterruptedException ignored) {
					// Fica para a checagem de stop abaixo.
				}
				if (stop) {
					phase = PAUSED;
					return;
				}
			}
		}
	}

	private static final class PausedException extends Exception {}

	private static final class FatalException extends Exception {
		FatalException(String text) { super(text); }
	}

	private void work() throws Exception {
		home.mkdirs();
		phase = CATALOG;
		message = "Consultando o servidor...";
		final JSONObject catalog = fetchCatalog().getJSONObject("Archive");
		final String path = catalog.getString("Path");
		final String sha = catalog.getString("Sha256");
		final long size = catalog.getLong("Size");
		// The signed catalog must name the file "client-<sha>.zip" with a positive size; otherwise
		// the error is fatal and not retried.
		if (!path.equals("client-" + sha + ".zip") || size <= 0)
			throw new FatalException("Catálogo do servidor inválido.");
		final File zip = new File(home, "MuCliente.zip.part");
		final File ok = new File(home, "MuCliente.zip.ok");
		// Um .part maior que o arquivo esperado, ou um .ok com outro sha, nao serve.
		if (zip.length() > size
				|| (ok.exists() && !MuPaths.read(ok, 64).equalsIgnoreCase(sha))) {
			zip.delete();
			ok.delete();
		}
		// The requirement is the bytes still to download plus 3200 MiB for extraction. Example:
		// size 2000 MiB with 500 MiB already in .part gives 1500 + 3200 = 4700 MiB.
		final long needed = size - zip.length() + (3200L << 20);
		if (!ok.exists() && home.getUsableSpace() < needed) {
			throw new FatalException("Falta espaço no celular: precisa de "
					+ (needed >> 20) + " MB livres e tem "
					+ (home.getUsableSpace() >> 20) + " MB.");
		}
		// Once .ok exists with this catalog's sha, a later run skips both download and hashing and
		// goes straight to extraction.
		if (!ok.exists()) {
			download(new URL(FEED + path), zip, size);
			phase = VERIFY;
			message = "Conferindo o download...";
			// The whole .part file is hashed. A mismatch deletes it so the next attempt downloads
			// from byte zero.
			if (!sha.equalsIgnoreCase(sha256(zip, size))) {
				zip.delete();
				throw new FatalException("O download veio corrompido. Toque em Baixar de novo.");
			}
			// Marca o download como conferido, com o sha.
			MuPaths.write(ok, sha);
		}
		phase = EXTRACT;
		message = "Instalando os arquivos...";
		// While BUSY_FILE exists, MuPaths.hasGameData reports no data. It is removed only after
		// extract returns, so an interrupted install still counts as incomplete.
		final File sentinel = new File(home, BUSY_FILE);
		// The sentinel is written before extraction and deleted only after extract returns.
		MuPaths.write(sentinel, "instalando");
		extract(zip);
		sentinel.delete();
		// The zip and its marker are removed only after a full extraction, so a retry before this
		// point reuses them.
		zip.delete();
		ok.delete();
		message = "Pronto.";
	}

	private JSONObject fetchCatalog() throws Exception {
		final HttpURLConnection connection = open(new URL(FEED + "latest.json"));
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("catalogo HTTP " + connection.getResponseCode());
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				final byte[] buffer = new byte[65536];
				for (int length; (length = in.read(buffer)) > 0; ) {
					bytes.write(buffer, 0, length);
					// A body over 32 MiB fails as fatal instead of being retried.
					if (bytes.size() > (32 << 20))
						throw new FatalException("Catálogo grande demais.");
				}
			}
			final JSONObject root = new JSONObject(bytes.toString("UTF-8"));
			// Only Payload is signed. It is parsed as JSON only after verification, so the catalog
			// fields come from the verified bytes alone.
			final byte[] payload = Base64.decode(root.getString("Payload"), Base64.DEFAULT);
			final byte[] signature = Base64.decode(root.getString("Signature"), Base64.DEFAULT);
			final PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new RSAPublicKeySpec(new BigInteger(1, Base64.decode(KEY_MODULUS, Base64.DEFAULT)),
							new BigInteger(1, Base64.decode(KEY_EXPONENT, Base64.DEFAULT))));
			final Signature verifier = Signature.getInstance("SHA256withRSA");
			verifier.initVerify(key);
			verifier.update(payload);
			if (!verifier.verify(signature))
				throw new FatalException("A assinatura do catálogo não confere.");
			return new JSONObject(new String(payload, "UTF-8"));
		}
		finally {
			connection.disconnect();
		}
	}

	private HttpURLConnection open(URL url) throws Exception {
		final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestProperty("User-Agent", USER_AGENT);
		// Identity encoding keeps received byte counts equal to Size and the Range offsets.
		connection.setRequestProperty("Accept-Encoding", "identity");
		connection.setConnectTimeout(20000);
		connection.setReadTimeout(30000);
		return connection;
	}

	private void download(URL url, File file, long size) throws Exception {
		phase = DOWNLOAD;
		long done = file.length();
		this.total = size;
		this.done = done;
		if (done == size) return;
		final HttpURLConnection connection = open(url);
		try {
			// Example: a .part of 1048576 bytes sends "bytes=1048576-".
			if (done > 0) connection.setRequestProperty("Range", "bytes=" + done + "-");
			final int code = connection.getResponseCode();
			// A 200 response means the server sent the whole file, so done drops to 0. setLength
			// then truncates the stale .part. A 206 response appends at the old end.
			if (code == HttpURLConnection.HTTP_OK) done = 0;
			else if (code != HttpURLConnection.HTTP_PARTIAL)
				throw new IOException("download HTTP " + code);
			message = "";
			try (InputStream in = connection.getInputStream();
					RandomAccessFile out = new RandomAccessFile(file, "rw")) {
				out.setLength(done);
				out.seek(done);
				final byte[] buffer = new byte[1 << 18];
				long measured = done;
				long mark = System.currentTimeMillis();
				for (int length; (length = in.read(buffer)) > 0; ) {
					if (stop) throw new PausedException();
					out.write(buffer, 0, length);
					done += length;
					this.done = done;
					final long time = System.currentTimeMillis();
					final long elapsed = time - mark;
					if (elapsed >= 1000) {
						// Example: 3 MiB received over 1500 ms gives 3 MiB × 1000 / 1500 = 2
						// MiB/s.
						speed = (done - measured) * 1000 / elapsed;
						measured = done;
						mark = time;
					}
				}
			}
			// A stream that ends early throws an ordinary IOException, so run retries and download
			// resumes from the new .part length.
			if (done != size)
				throw new IOException("download interrompido em " + done);
		}
		finally {
			connection.disconnect();
		}
	}

	/**
	 * total only feeds the progress display. The digest always covers the whole file.
	 */
	private String sha256(File file, long total) throws Exception {
		final MessageDigest digest = MessageDigest.getInstance("SHA-256");
		this.total = total;
		done = 0;
		try (FileInputStream input = new FileInputStream(file)) {
			final byte[] buffer = new byte[1 << 20];
			for (int length; (length = input.read(buffer)) > 0; ) {
				if (stop) throw new PausedException();
				digest.update(buffer, 0, length);
				done += length;
			}
		}
		final StringBuilder text = new StringBuilder();
		for (byte value : digest.digest())
			text.append(String.format("%02x", value & 0xff));
		return text.toString();
	}

	private void extract(File zip) throws Exception {
		// The trailing separator stops a sibling folder whose name begins with home's name from
		// passing the prefix check.
		final String root = home.getCanonicalPath() + File.separator;
		try (ZipFile archive = new ZipFile(zip)) {
			total = archive.size();
			done = 0;
			final byte[] buffer = new byte[1 << 18];
			for (Enumeration<? extends ZipEntry> entries = archive.entries(); entries.hasMoreElements(); ) {
				if (stop) throw new PausedException();
				final ZipEntry entry = entries.nextElement();
				++done;
				final String name = entry.getName();
				if (entry.isDirectory()) continue;
				// So extrai o que esta em "Data/", sem sair da pasta do jogo.
				if (!name.regionMatches(true, 0, "Data/", 0, 5)) continue;
				final File target = new File(home, name);
				// Canonical paths resolve ".." and links, so an entry escaping home aborts the
				// whole install.
				if (!target.getCanonicalPath().startsWith(root))
					throw new FatalException("Pacote com caminho inválido: " + name);
				// A file whose length already equals the entry's size is kept, which makes
				// re-extraction after an interruption faster. An unknown size of -1 never matches,
				// so such entries are always rewritten.
				if (target.isFile() && target.length() == entry.getSize()) continue;
				final File folder = target.getParentFile();
				if (folder != null) folder.mkdirs();
				try (InputStream in = archive.getInputStream(entry);
						FileOutputStream out = new FileOutputStream(target)) {
					for (int length; (length = in.read(buffer)) > 0; )
						out.write(buffer, 0, length);
				}
			}
		}
	}
}
