package com.welnovel.mu;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import java.io.File;

import org.libsdl.app.SDLActivity;
import org.libsdl.app.SDLSurface;

/**
 * Casca do jogo: escolhe a pasta onde o jogo mora (MuPaths.home) e entrega
 * esse caminho ao nativo em MU_HOME antes de iniciar o SDL.
 */
public class MuActivity extends SDLActivity {

	static final float DEFAULT_SCALE = 0.75f;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// This runs before super.onCreate, which starts SDL, so the native side already finds
		// MU_HOME in its environment.
		MuPaths.exportHome(MuPaths.home(this));
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			WindowManager.LayoutParams layout = getWindow().getAttributes();
			layout.layoutInDisplayCutoutMode =
					Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
							? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
							: WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
			getWindow().setAttributes(layout);
		}
	}

	@Override
	protected SDLSurface createSDLSurface(Context context) {
		return new MuSurface(context, renderScale(context));
	}

	/**
	 * Arquivo "escala.txt" na pasta do jogo ajusta a nitidez sem precisar de
	 * ferramenta: entre 0,40 e 1,00, tanto faz virgula ou ponto. Sem arquivo,
	 * vale o padrao.
	 */
	static float renderScale(Context context) {
		float scale = DEFAULT_SCALE;
		try {
			final File file = new File(MuPaths.home(context), "escala.txt");
			// Only the last 32 bytes are read, and "0,6" becomes "0.6". An unreadable file yields
			// non-numeric text, so parsing throws and the default stays.
			final String text = MuPaths.read(file, 32).trim().replace(',', '.');
			if (!text.isEmpty()) scale = Float.parseFloat(text);
		} catch (Exception ignored) {
			// Arquivo ausente ou ilegivel: vale o padrao.
		}
		// The result is clamped to 0.4–1.0, so "0.3" gives 0.4 and "2" gives 1.0.
		return Math.max(0.4f, Math.min(1.0f, scale));
	}

}
