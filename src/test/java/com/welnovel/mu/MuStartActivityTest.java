/*
 * Drives MuStartActivity, the manifest's launcher, under Robolectric. It reads the screen with
 * Start.screen and the buttons with Start.find, the same helpers the Start runner prints with.
 * External storage is moved to a temporary folder, so home is a fresh GameStudio folder in every
 * test. Each launch() builds a new activity that reads the files as they are at that moment. Tests
 * first set up files, the "mu" shared preferences, app ops or exit records, then launch and tap,
 * then check the text, started intents, clipboard and files.
 */
package com.welnovel.mu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.ApplicationExitInfo;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import java.io.File;
import java.net.URL;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.DownloadServer;

/** The pre-game screen's jobs, through the launcher activity as the app joins it. */
@RunWith(RobolectricTestRunner.class)
public class MuStartActivityTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Context app;
    private File home;

    @Before
    public void phone() throws Exception {
        ShadowEnvironment.addExternalDir("emulated0");
        ShadowEnvironment.setExternalStorageDirectory(tmp.newFolder("storage").toPath());
        app = RuntimeEnvironment.getApplication();
        home = MuPaths.home(app);
    }

    private MuStartActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
        // Fails early if the manifest's launcher is some other activity.
        assertEquals(MuStartActivity.class.getName(), found.get(0).activityInfo.name);
        // A new activity on every call, so tests relaunch to see files they changed.
        return Robolectric.buildActivity(MuStartActivity.class).setup().get();
    }

    private static String screen(MuStartActivity activity) {
        return Start.screen(activity.getWindow().getDecorView());
    }

    private static Button button(MuStartActivity activity, String label) {
        return Start.find(activity.getWindow().getDecorView(), label);
    }

    private static void tap(MuStartActivity activity, String label) {
        Button b = button(activity, label);
        // The failure message includes the whole screen text, to show which labels were there.
        assertNotNull("no button " + label + " in:\n" + screen(activity), b);
        b.performClick();
    }

    private void gameFiles() {
        // Upper-case names, so the found-files checks pass only if the app matches
        // Data/Custom/Config.kyron in any case.
        new File(home, "DATA/custom").mkdirs();
        MuPaths.write(new File(home, "DATA/custom/CONFIG.KYRON"), "x");
    }

    @Test
    public void launcherShowsBrandInPublicFolder() {
        MuStartActivity activity = launch();
        String shown = screen(activity);
        assertTrue(shown.contains("WELNOVEL / MU ONLINE\nMU WELNOVEL\nSeu mundo. Suas regras.\n"));
        ViewGroup scroll = activity.findViewById(android.R.id.content);
        // The logo is reached by fixed child positions inside the content view, so a change to the
        // layout's nesting breaks this line.
        ImageView logo = (ImageView) ((ViewGroup) ((ViewGroup) scroll.getChildAt(0)).getChildAt(0)).getChildAt(0);
        assertNotNull(logo.getDrawable());
        // The default home is GameStudio in public external storage.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "GameStudio"), home);
    }

    @Test
    public void missingGameOffersDownloadOrContinue() {
        String shown = screen(launch());
        assertTrue(shown.contains("Faltam os arquivos do jogo."));
        assertTrue(shown.contains("BAIXAR O JOGO"));
        assertTrue(shown.contains("Pasta do jogo: " + home.getAbsolutePath() + "\nAparelho: "));
        // A .part file alone turns the offer into continuing the download.
        MuPaths.write(new File(home, "MuCliente.zip.part"), "PK");
        assertTrue(screen(launch()).contains("CONTINUAR O DOWNLOAD"));
        new File(home, "MuCliente.zip.part").delete();
        gameFiles();
        // Even with game files present, a BUSY_FILE still offers to continue, so an unfinished
        // install is not taken for a complete one.
        MuPaths.write(new File(home, MuDownloader.BUSY_FILE), "instalando");
        assertTrue(screen(launch()).contains("CONTINUAR O DOWNLOAD"));
    }

    @Test
    public void downloadRefusesTheStandInCatalog() throws Exception {
        // Serves an empty folder on the feed's own port, so the download ends in the signature
        // failure checked below.
        DownloadServer server = new DownloadServer(tmp.newFolder("Data"), new URL(MuDownloader.FEED).getPort());
        try {
            MuStartActivity activity = launch();
            tap(activity, "BAIXAR O JOGO");
            assertTrue(screen(activity).contains("Pausar"));
            MuDownloader downloader = MuDownloader.current();
            // Polls up to 200 times 50 ms, about 10 s, for the download to stop running.
            for (int i = 0; i < 200 && downloader.running(); i++) Thread.sleep(50);
            assertEquals(MuDownloader.FAILED, downloader.phase);
            // Idling the main looper runs the main-thread work left by the failure, which redraws
            // the screen.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            // The error line is followed directly by the missing-files text.
            assertTrue(screen(activity).contains("Não deu: A assinatura do catálogo não confere.\nFaltam"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void openGameRecordsTheOpeningAndStartsTheGame() {
        gameFiles();
        MuStartActivity activity = launch();
        assertTrue(screen(activity).contains("Arquivos do jogo encontrados."));
        tap(activity, "ABRIR O JOGO");
        // Opening writes a first step line to MuEtapa.txt and a positive opening time under
        // abertura before starting MuActivity.
        assertEquals("java: abrindo o jogo\n", MuPaths.read(new File(home, "MuEtapa.txt"), 100));
        assertTrue(app.getSharedPreferences("mu", 0).getLong("abertura", 0) > 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MuActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void diagnosticsShareTheErrorLogTail() {
        gameFiles();
        MuPaths.write(new File(home, "MuError.log"), "erro: sem textura\n");
        MuStartActivity activity = launch();
        tap(activity, "Enviar diagnóstico");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The shared text starts with a header and ends with the game folder and the error log's
        // tail.
        assertTrue(text.startsWith("MU WelnoVel Android 1.0.1 - diagnostico\nAparelho: "));
        assertTrue(text.endsWith("Pasta: " + home.getAbsolutePath() + "\n\n--- fim do MuError.log ---\nerro: sem textura\n"));
    }

    @Test
    public void failedOpeningReportSharesCopiesAndArchives() {
        gameFiles();
        // A step log with no OK line, together with a crash file, makes the start screen offer the
        // report.
        MuPaths.write(new File(home, "MuEtapa.txt"), "java: abrindo o jogo\n");
        MuPaths.write(new File(home, "MuCrash.txt"), "SIGSEGV em Render\n");
        MuStartActivity activity = launch();
        assertTrue(screen(activity).contains("O jogo não terminou de abrir da última vez."));
        tap(activity, "Enviar relatório");
        Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String report = shared.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(report.contains("--- etapas ---\njava: abrindo o jogo\n\n--- MuCrash.txt ---\nSIGSEGV em Render\n"));
        tap(activity, "Copiar relatório");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(report, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copiado", ShadowToast.getTextOfLatestToast());
        // abertura is set to 5 first, so the later Long.MAX_VALUE shows that the retry wrote it.
        app.getSharedPreferences("mu", 0).edit().putLong("abertura", 5).apply();
        tap(activity, "Tentar abrir de novo");
        assertTrue(screen(activity).contains("Arquivos do jogo encontrados."));
        assertFalse(new File(home, "MuEtapa.txt").exists());
        assertFalse(new File(home, "MuCrash.txt").exists());
        assertEquals("SIGSEGV em Render\n", MuPaths.read(new File(home, "MuCrash_anterior.txt"), 100));
        // Retrying clears the step log, moves the crash text to MuCrash_anterior.txt and stores
        // Long.MAX_VALUE as abertura.
        assertEquals(Long.MAX_VALUE, app.getSharedPreferences("mu", 0).getLong("abertura", 0));
    }

    @Test
    public void eachSignalAloneShowsTheReport() {
        gameFiles();
        String asked = "O jogo não terminou de abrir da última vez.";
        // A step log whose last line is "OK jogo aberto" counts as a finished opening; one with
        // any later line does not.
        MuPaths.write(new File(home, "MuEtapa.txt"), "java: abrindo o jogo\nOK jogo aberto\n");
        assertFalse(screen(launch()).contains(asked));
        MuPaths.write(new File(home, "MuEtapa.txt"), "OK jogo aberto\njava: carregando mapa\n");
        assertTrue(screen(launch()).contains(asked));
        new File(home, "MuEtapa.txt").delete();
        MuPaths.write(new File(home, "MuCrash.txt"), "falhou");
        assertTrue(screen(launch()).contains(asked));
        new File(home, "MuCrash.txt").delete();
        // An ANR exit record at time 2000, after an opening recorded at 1000, triggers the report
        // on its own, showing its reason and description.
        app.getSharedPreferences("mu", 0).edit().putLong("abertura", 1000).apply();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).addApplicationExitInfo(
                ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                        .setReason(ApplicationExitInfo.REASON_ANR).setTimestamp(2000)
                        .setDescription("sem resposta").build());
        assertTrue(screen(launch()).contains("--- crash (Android) ---\nmotivo: travou (ANR) - sem resposta\n"));
    }

    @Test
    public void allFilesAccessButtonOnlyWithoutAccess() {
        // Access is granted by default, so there is no access button.
        assertNull(button(launch(), "Liberar acesso aos arquivos"));
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.getApplicationInfo().uid,
                app.getPackageName(), AppOpsManager.MODE_ERRORED);
        MuStartActivity activity = launch();
        tap(activity, "Liberar acesso aos arquivos");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, started.getAction());
        // The settings intent targets this app through a package: URI.
        assertEquals("package:com.welnovel.mu", started.getDataString());
    }

    @Test
    public void tapRedrawsAfterFilesAreCopied() {
        MuStartActivity activity = launch();
        // The files appear after the screen was drawn, so it keeps the old state until the button
        // checks again.
        gameFiles();
        assertFalse(screen(activity).contains("Arquivos do jogo encontrados."));
        tap(activity, "Procurar os arquivos de novo");
        assertTrue(screen(activity).contains("Arquivos do jogo encontrados."));
    }
}
