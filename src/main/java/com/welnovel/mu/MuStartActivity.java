/*
 * Builds the pre-game screen in code as one vertical LinearLayout inside a ScrollView, and
 * rebuilds it from scratch in refresh on every resume and after most button actions. refresh picks
 * one of three states in a fixed order: a report about the previous launch when buildReport finds
 * any sign it failed, then a download screen while the downloader runs or game data is missing,
 * and otherwise the screen that launches the game. While a download runs, a main-thread Handler
 * polls MuDownloader.current() every 400 ms to update the progress bar, and hands back to refresh
 * once the download stops. Launching the game writes a stage line and stores the launch time in
 * the "mu" preferences. buildReport reads both on later visits, and archive resets them.
 */
package com.welnovel.mu;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Tela pré-jogo: baixa e instala o jogo (MuDownloader), abre o jogo e deixa
 * enviar relatório quando a última abertura não terminou.
 */
public class MuStartActivity extends Activity {
    /**
     * Root container for every screen. Each rebuild empties it, and the helper methods append
     * views in the order they are called.
     */
    private LinearLayout box;
    /**
     * Set only by downloadScreen, which first nulls it and then creates it only while a download
     * runs. tick checks it before touching the progress views.
     */
    private ProgressBar bar;
    /**
     * Always created together with bar, because showProgress writes to both.
     */
    private TextView status;
    /**
     * Never reset in the shown code. Once it is set, this activity instance skips buildReport on
     * every later refresh, including the one in onResume.
     */
    private boolean reportDismissed = false;  // relatório escondido depois de "Tentar abrir de novo"

    /**
     * Bound to the main looper so tick runs on the UI thread and may update views directly.
     */
    private final Handler ticker = new Handler(Looper.getMainLooper());
    /**
     * Polling loop. It reposts itself every 400 ms while the current downloader runs and bar
     * exists. When the download stops or there is no downloader, it calls refresh once and stops
     * reposting, and refresh then chooses the next screen.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            MuDownloader d = MuDownloader.current();
            if (d != null && d.running() && bar != null) {
                showProgress(d);
                ticker.postDelayed(this, 400);
            } else {
                refresh();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.rgb(16, 18, 15));
        box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        // 20 dp converted to pixels. At density 2.0 this gives 40 px of padding on each side.
        int pad = (int) (20 * getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad, pad, pad);
        scroll.addView(box);
        setContentView(scroll);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    /**
     * Package-private so MuRefreshListener can call it. The report check comes before the download
     * check, so a failed earlier launch is shown even when game data is present.
     */
    final void refresh() {
        box.removeAllViews();
        // Only a running download keeps the screen awake; downloadScreen sets the flag again.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        brand();
        title("MU WELNOVEL");
        text("Seu mundo. Suas regras.");
        // Final so the anonymous listeners below can capture it.
        final File home = MuPaths.home(this);

        // Sessão anterior morreu sem terminar de abrir? Mostra relatório.
        final String report = reportDismissed ? "" : buildReport(home);
        if (!report.isEmpty()) {
            text("O jogo não terminou de abrir da última vez.\n"
                    + "Toque em \"Enviar relatório\" e mande o texto para quem cuida do jogo (WhatsApp serve).");
            // Both share and copy use the captured report string, so they send exactly the text
            // shown, even if the files change later.
            button("Enviar relatório", new View.OnClickListener() {
                @Override public void onClick(View v) {
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("text/plain");
                    i.putExtra(Intent.EXTRA_SUBJECT, "MU WelnoVel Android - relatorio");
                    i.putExtra(Intent.EXTRA_TEXT, report);
                    startActivity(Intent.createChooser(i, "Enviar relatório"));
                }
            });
            button("Copiar relatório", new View.OnClickListener() {
                @Override public void onClick(View v) {
                    ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
                            .setPrimaryClip(ClipData.newPlainText("MU WelnoVel", report));
                    Toast.makeText(MuStartActivity.this, "Copiado", Toast.LENGTH_SHORT).show();
                }
            });
            // archive clears the signals on disk and in preferences so later activity instances
            // stop showing the report. reportDismissed hides it for this instance right away.
            button("Tentar abrir de novo", new View.OnClickListener() {
                @Override public void onClick(View v) {
                    archive(home);
                    reportDismissed = true;
                    refresh();
                }
            });
            mono(report);
            // The report screen replaces the download and launch screens completely.
            return;
        }

        // Download/instalação em andamento ou jogo ausente → tela de download.
        MuDownloader d = MuDownloader.current();
        // A running download takes priority even when game data already exists, so progress stays
        // visible until the downloader stops.
        if ((d != null && d.running()) || !MuPaths.hasGameData(home)) {
            downloadScreen(home, d);
            return;
        }

        text("Arquivos do jogo encontrados.");
        button("ABRIR O JOGO", new View.OnClickListener() {
            @Override public void onClick(View v) {
                // buildReport treats a last stage line that does not start with "OK" as an
                // unfinished launch. This line counts as unfinished until some later line starting
                // with "OK" is written after it.
                MuPaths.write(new File(home, MuPaths.STAGE_FILE), "java: abrindo o jogo\n");
                // This timestamp becomes the since value that buildReport passes to
                // MuTombstone.lastCrash. archive resets it to Long.MAX_VALUE.
                getSharedPreferences("mu", MODE_PRIVATE).edit()
                        .putLong("abertura", System.currentTimeMillis()).apply();
                startActivity(new Intent(MuStartActivity.this, MuActivity.class));
            }
        });
        button("Enviar diagnóstico", new View.OnClickListener() {
            @Override public void onClick(View v) {
                String errorLog = MuPaths.read(new File(home, MuPaths.ERROR_FILE), 12000).trim();
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_SUBJECT, "MU WelnoVel Android - diagnostico");
                i.putExtra(Intent.EXTRA_TEXT, "MU WelnoVel Android " + versionName() + " - diagnostico\n"
                        + deviceLine() + "\nPasta: " + home.getAbsolutePath()
                        + "\n\n--- fim do MuError.log ---\n" + errorLog + "\n");
                startActivity(Intent.createChooser(i, "Enviar diagnóstico"));
            }
        });
        mono("Pasta do jogo: " + home.getAbsolutePath() + "\n" + deviceLine());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops polling while the screen is hidden. The refresh in onResume reaches downloadScreen
        // again and restarts tick if the download is still running.
        ticker.removeCallbacks(tick);
    }

    // -------------------------------------------------------- fluxo download

    private void downloadScreen(final File home, MuDownloader d) {
        // Drops any pending tick before a new one may be posted, so repeated refreshes never stack
        // several polling loops.
        ticker.removeCallbacks(tick);
        bar = null;
        if (d != null && d.running()) {
            // Keeps the screen awake only while the downloader is running. refresh clears the flag
            // on every rebuild.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            status = new TextView(this);
            status.setTextSize(16);
            status.setTextColor(Color.rgb(235, 235, 235));
            status.setPadding(0, 0, 0, 16);
            box.addView(status);
            bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
            // Per-mille resolution. showProgress scales done/total into the range 0..1000.
            bar.setMax(1000);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) (18 * getResources().getDisplayMetrics().density));
            lp.bottomMargin = 32;
            box.addView(bar, lp);
            button("Pausar", new View.OnClickListener() {
                @Override public void onClick(View v) {
                    MuDownloader d = MuDownloader.current();
                    // Only asks the downloader to pause. The screen changes when tick next finds
                    // the downloader not running and calls refresh.
                    if (d != null) d.pause();
                }
            });
            text("Deixe o app aberto até terminar. Se a internet cair ou você fechar o app, "
                    + "ele continua de onde parou.");
            // Fills the status text at once instead of leaving it blank for the first 400 ms.
            showProgress(d);
            ticker.postDelayed(tick, 400);
            return;
        }

        // A non-empty .part file or the busy marker shows that an earlier download left state
        // behind, so the button label offers to continue it.
        boolean partial = new File(home, "MuCliente.zip.part").length() > 0
                || new File(home, MuDownloader.BUSY_FILE).exists();
        // Only FAILED gets its message shown here, with a failure prefix.
        if (d != null && d.phase == MuDownloader.FAILED) {
            text("Não deu: " + d.message);
        }
        // Shifting right by 20 converts bytes to MiB, for example 5,368,709,120 bytes shows as
        // 5120.
        text("Faltam os arquivos do jogo.\n\n"
                + "O app baixa tudo sozinho do servidor do MU WelnoVel: 1,6 GB de download, "
                + "3 GB instalado. Use Wi-Fi.\n\n"
                + "Espaço livre no celular: " + (home.getUsableSpace() >> 20)
                + " MB (precisa de uns 4.800 MB durante a instalação).");
        button(partial ? "CONTINUAR O DOWNLOAD" : "BAIXAR O JOGO",
                new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // If start leaves a running current downloader, the refresh that follows
                        // shows the progress screen and starts tick.
                        MuDownloader.start(home);
                        refresh();
                    }
                });
        // Arquivos copiados à mão para a pasta aparecem ao tocar.
        button("Procurar os arquivos de novo", new MuRefreshListener(this));
        // Shown only on Android 11 (API R) and later, and only while all-files access has not been
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !MuPaths.hasAllFilesAccess()) {
            button("Liberar acesso aos arquivos", new View.OnClickListener() {
                @Override public void onClick(View v) {
                    openAllFilesSettings();
                }
            });
        }
        mono("Pasta do jogo: " + home.getAbsolutePath() + "\n" + deviceLine());
    }

    private void showProgress(MuDownloader d) {
        // total is clamped to at least 1 so an unknown size of 0 cannot cause a division by zero.
        long done = d.done, total = Math.max(1, d.total);
        String s;
        switch (d.phase) {
            case MuDownloader.EXTRACT:
                s = "Instalando os arquivos (etapa 3 de 3)\n" + done + " de " + total
                        + "  -  " + (100 * done / total) + "%";
                break;
            case MuDownloader.VERIFY:
                s = "Conferindo o download (etapa 2 de 3)\n" + (100 * done / total) + "%";
                break;
            case MuDownloader.DOWNLOAD:
                s = "Baixando o jogo (etapa 1 de 3)\n" + mb(done) + " de " + mb(total)
                        + " MB  -  " + (100 * done / total) + "%";
                if (d.speed > 0) {
                    // Seconds left is remaining bytes divided by speed, which is shown as bytes
                    // per second divided by 1048576. For example, 1,048,576,000 bytes left at
                    // 2,097,152 B/s gives 500 s, shown as "8 min" with no hour part.
                    long eta = (total - done) / d.speed;
                    s += "\n" + String.format("%.1f", d.speed / 1048576.0) + " MB/s  -  faltam "
                            + (eta >= 3600 ? (eta / 3600) + " h " : "") + (eta % 3600 / 60) + " min";
                }
                break;
            // Any other phase forces done 0 and total 1, so the bar shows empty.
            default:
                s = "Consultando o servidor...";
                done = 0;
                total = 1;
        }
        // The downloader message is added under the numbers only while downloading. FAILED shows
        // it elsewhere.
        if (d.message != null && !d.message.isEmpty() && d.phase == MuDownloader.DOWNLOAD) {
            s += "\n" + d.message;
        }
        status.setText(s);
        // done 3 and total 8 gives 375 of 1000.
        bar.setProgress((int) (1000 * done / total));
    }

    /**
     * Truncates to whole MiB, so 1,572,864 bytes shows as 1.
     */
    private static String mb(long v) {
        return String.valueOf(v >> 20);
    }

    // ------------------------------------------------------------- relatório

    /** Relatório de sessão anterior, remontado dos sinais deixados em home. */
    private String buildReport(File home) {
        // The stage file's last line decides whether the previous launch finished. It counts as
        // bad unless that line starts with "OK".
        String steps = MuPaths.read(new File(home, MuPaths.STAGE_FILE), 4000).trim();
        String crash = MuPaths.read(new File(home, MuPaths.CRASH_FILE), 6000).trim();
        // lastIndexOf returns -1 for a single line, so substring(0) tests the whole text.
        int nl = steps.lastIndexOf('\n');
        boolean bad = !steps.isEmpty() && !steps.substring(nl + 1).startsWith("OK");
        // Long.MAX_VALUE is the value used when no launch time has been recorded, and archive
        // resets to it.
        long since = getSharedPreferences("mu", MODE_PRIVATE).getLong("abertura", Long.MAX_VALUE);
        String tomb = MuTombstone.lastCrash(this, since).trim();
        // A report is built only when at least one of the three signals is present: a bad stage, a
        // crash file, or an Android crash record.
        if (!bad && crash.isEmpty() && tomb.isEmpty()) return "";
        StringBuilder out = new StringBuilder();
        out.append("MU WelnoVel Android ").append(versionName()).append('\n');
        out.append(deviceLine()).append("\nPasta: ").append(home.getAbsolutePath()).append("\n\n");
        out.append("--- etapas ---\n").append(steps.isEmpty() ? "(sem registro)" : steps).append('\n');
        if (!tomb.isEmpty()) out.append("\n--- crash (Android) ---\n").append(tomb).append('\n');
        if (!crash.isEmpty()) out.append("\n--- MuCrash.txt ---\n").append(crash).append('\n');
        String errorTail = MuPaths.read(new File(home, MuPaths.ERROR_FILE), 3000).trim();
        if (!errorTail.isEmpty())
            out.append("\n--- fim do MuError.log ---\n").append(errorTail).append('\n');
        return out.toString();
    }

    /**
     * Renames the crash file to MuCrash_anterior.txt, replacing any older copy, then deletes the
     * stage file and resets the launch time. After that, the next buildReport no longer sees these
     * signals.
     */
    private void archive(File home) {
        File crash = new File(home, MuPaths.CRASH_FILE);
        if (crash.exists()) {
            File old = new File(home, "MuCrash_anterior.txt");
            // Deletes the target first because File.renameTo behaves differently across platforms
            // when the target already exists.
            old.delete();
            crash.renameTo(old);
        }
        new File(home, MuPaths.STAGE_FILE).delete();
        getSharedPreferences("mu", MODE_PRIVATE).edit().putLong("abertura", Long.MAX_VALUE).apply();
    }

    // ---------------------------------------------------------------- helpers

    /** Abre a tela certa para o usuário liberar o acesso a todos os arquivos. */
    private void openAllFilesSettings() {
        // Tries the per-app settings screen first, falls back to the general all-files list, and
        // shows a toast if both fail.
        try {
            startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
        } catch (Exception first) {
            try {
                startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
            } catch (Exception second) {
                Toast.makeText(this, "Não consegui abrir a tela de permissão: " + second,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Returns "?" when the package info lookup fails.
     */
    private String versionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "?";
        }
    }

    private String deviceLine() {
        // The first supported ABI is the device's preferred one. "?" covers an empty array.
        String abi = Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "?";
        return "Aparelho: " + Build.MANUFACTURER + " " + Build.MODEL + " - Android "
                + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ") - " + abi;
    }

    private void brand() {
        ImageView logo = new ImageView(this);
        // try-with-resources closes the asset stream whether or not decoding succeeds.
        try (InputStream in = getAssets().open("welnovel-fortaleza.png")) {
            logo.setImageDrawable(Drawable.createFromStream(in, null));
        } catch (IOException ignored) {
            // Sem a imagem, a tela segue sem ela.
        }
        logo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        logo.setContentDescription("Fortaleza de MU WelnoVel");
        // Full width and 180 dp high.
        box.addView(logo, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (180 * getResources().getDisplayMetrics().density)));

        TextView brand = new TextView(this);
        brand.setText("WELNOVEL / MU ONLINE");
        brand.setTextColor(Color.rgb(173, 181, 163));
        brand.setTextSize(11);
        brand.setPadding(0, 24, 0, 12);
        box.addView(brand);
    }

    private void title(String s) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(22);
        t.setTextColor(Color.rgb(200, 255, 64));
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setPadding(0, 0, 0, 24);
        box.addView(t);
    }

    private void text(String s) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(16);
        t.setTextColor(Color.rgb(235, 235, 235));
        t.setPadding(0, 0, 0, 24);
        box.addView(t);
    }

    private void mono(String s) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(11);
        t.setTextColor(Color.rgb(173, 181, 163));
        t.setTypeface(Typeface.MONOSPACE);
        t.setTextIsSelectable(true);
        t.setPadding(0, 24, 0, 0);
        box.addView(t);
    }

    /**
     * Every button is full width, at least 54 dp tall, and has a 12 px gap below it.
     */
    private void button(String label, View.OnClickListener action) {
        Button b = new Button(this);
        b.setText(label);
        b.setTextSize(15);
        b.setMinHeight((int) (54 * getResources().getDisplayMetrics().density));
        b.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(200, 255, 64)));
        b.setTextColor(Color.rgb(16, 18, 15));
        b.setOnClickListener(action);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = 12;
        box.addView(b, lp);
    }
}
