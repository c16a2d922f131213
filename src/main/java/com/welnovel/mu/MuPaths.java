package com.welnovel.mu;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.system.Os;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Decide onde o jogo procura os arquivos:
 *
 *  - a casa publica, uma pasta na raiz do armazenamento externo: usada quando
 *    o app tem acesso a todos os arquivos (Android 11 ou maior);
 *  - a pasta propria do app, sem nenhuma permissao, nos outros casos.
 *
 * Quando a casa publica esta vazia e a privada tem dados, fica a privada,
 * sem atropelar nada.
 */
final class MuPaths {

	static final String CRASH_FILE = "MuCrash.txt";
	static final String STAGE_FILE = "MuEtapa.txt";
	static final String ERROR_FILE = "MuError.log";

	private MuPaths() {}

	static boolean hasAllFilesAccess() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
				&& Environment.isExternalStorageManager();
	}

	static File publicHome() {
		return new File(Environment.getExternalStorageDirectory(), "GameStudio");
	}

	static File privateHome(Context context) {
		final File folder = context.getExternalFilesDir(null);
		return folder != null ? folder : context.getFilesDir();
	}

	/**
	 * A pasta onde tudo mora; a mesma e exportada ao nativo em MU_HOME.
	 */
	static File home(Context context) {
		final File priv = privateHome(context);
		if (hasAllFilesAccess()) {
			final File pub = publicHome();
			pub.mkdirs();
			// Public wins unless only the private folder has data. When both are empty, public is
			// chosen.
			if (hasGameData(pub) || !hasGameData(priv))
				return pub;
		}
		priv.mkdirs();
		return priv;
	}

	/**
	 * Filho com o nome pedido; se o nome exato nao existe, procura um com a
	 * mesma grafia sem diferenciar maiusculas de minusculas.
	 */
	static File child(File parent, String name) {
		final File exact = new File(parent, name);
		if (exact.exists()) return exact;
		// list() gives null when parent is missing, and then the exact, nonexistent path is
		// returned.
		final String[] items = parent.list();
		if (items != null) {
			for (String item : items) {
				if (item.equalsIgnoreCase(name)) return new File(parent, item);
			}
		}
		return exact;
	}

	static boolean hasGameData(File home) {
		// During installation the folder counts as empty, so home() never picks a half-installed
		// copy.
		if (new File(home, MuDownloader.BUSY_FILE).exists()) return false;
		return child(child(child(home, "Data"), "Custom"), "Config.kyron").isFile();
	}

	/**
	 * Passa o caminho ao codigo nativo pela variavel de ambiente MU_HOME.
	 */
	static void exportHome(File home) {
		try {
			Os.setenv("MU_HOME", home.getAbsolutePath(), true);
		}
		catch (Exception ignored) {
		}
	}

	/**
	 * Le no maximo os ultimos maxBytes bytes do arquivo, que pode crescer
	 * (como um log).
	 */
	static String read(File file, int maxBytes) {
		if (!file.isFile()) return "";
		try (FileInputStream in = new FileInputStream(file)) {
			// This keeps the tail: a 100-byte file with maxBytes 32 skips 68 bytes.
			final long skip = file.length() - maxBytes;
			if (skip > 0) in.skip(skip);
			final byte[] buffer = new byte[maxBytes];
			int total = 0;
			for (int length; total < maxBytes
					&& (length = in.read(buffer, total, maxBytes - total)) > 0; )
				total += length;
			// ISO-8859-1 maps each byte to one char, matching write().
			return new String(buffer, 0, total, "ISO-8859-1");
		}
		catch (Exception failure) {
			// A failure returns descriptive text, not "", so callers get non-empty text that is
			// not file content.
			return "(nao consegui ler " + file.getName() + ": " + failure + ")";
		}
	}

	/**
	 * Grava o texto substituindo o conteudo do arquivo; erros sao ignorados.
	 */
	static void write(File file, String text) {
		try (FileOutputStream out = new FileOutputStream(file, false)) {
			out.write(text.getBytes("ISO-8859-1"));
		}
		catch (Exception ignored) {
		}
	}
}
