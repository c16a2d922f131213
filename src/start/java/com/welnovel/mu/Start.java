/*
 * Drives the app in a Robolectric host the way a phone would and logs what it shows. main starts a
 * DownloadServer on the feed input and passes the phone folder, the server URL and the button
 * labels to the JUnit run as system properties. It then runs run() and turns the result into the
 * exit code. run points external storage at the phone folder and opens the manifest's launcher
 * activity. For each label it taps the button, relays intents, clipboard and toasts through
 * system(), and waits in settle() until the screen stops changing. Screens sit on a stack of
 * activity controllers, and print(), screen() and find() always read its top.
 */
package com.welnovel.mu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import server.DownloadServer;

/**
 * The start: runs the app the way a phone does, with Robolectric as the host. It opens the
 * manifest's launcher activity, prints and saves its screen, then taps each button named in the
 * arguments, lets the app run and shows the screen again. Settings (-D): phone.dir (the phone's
 * storage, default target/phone), phone.allFiles=no (all-files access not given), phone.wait
 * (seconds to wait for a screen to settle, default 30), feed.input (what the download server
 * serves: a folder or a zip, default the folder servidor/ in phone.dir).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class Start {

    public static void main(String[] args) throws Exception {
        File phone = new File(System.getProperty("phone.dir", "target/phone")).getAbsoluteFile();
        // feed.input may name a zip; mkdirs only creates a folder when nothing exists at that
        // path, so an existing zip is left as it is.
        File input = new File(System.getProperty("feed.input", new File(phone, "servidor").getPath()));
        input.mkdirs();
        DownloadServer server = new DownloadServer(input, 0);
        // JUnitCore runs the class with no arguments, so every value the test needs crosses over
        // as a system property; run() reads phone.dir and start.labels back.
        System.setProperty("mu.feed", server.url());
        System.setProperty("phone.dir", phone.getPath());
        // Labels are joined with newlines here and split again in run(); with no arguments this
        // yields one empty label, which run() skips.
        System.setProperty("start.labels", String.join("\n", args));
        System.out.println("Servidor de download (substituto): " + server.url() + " servindo " + input);
        Result result = JUnitCore.runClasses(Start.class);
        // Assertion failures carry their own readable message, so only other exceptions print a
        // full stack trace.
        for (Failure failure : result.getFailures())
            System.err.println(failure.getException() instanceof AssertionError ? failure.getMessage() : failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Stack of open screens: open() pushes and top() peeks; nothing is ever popped, so the last
     * activity opened stays the one read and tapped.
     */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private File shots;
    /**
     * Counter for the numbered screenshot files; print() increments it before use, so the first
     * file is tela-01.png.
     */
    private int shot;
    /**
     * Last toast and clip already printed, so system() reports only changes; the clip is compared
     * by identity, the toast by its text.
     */
    private String lastToast;
    private ClipData lastClip;

    @Test
    public void run() throws Exception {
        File phone = new File(System.getProperty("phone.dir"));
        File storage = new File(phone, "emulated0");
        storage.mkdirs();
        // Storage is set in three places, including the shadow's private EXTERNAL_FILES_DIR field,
        // so the app's external paths all fall under phone.dir/emulated0.
        ShadowEnvironment.addExternalDir(storage.getPath());
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ReflectionHelpers.setStaticField(ShadowEnvironment.class, "EXTERNAL_FILES_DIR", storage.toPath());
        Context app = RuntimeEnvironment.getApplication();
        // With phone.allFiles=no the all-files app op is set to errored, so the app sees that
        // access as not granted.
        if ("no".equals(System.getProperty("phone.allFiles"))) {
            shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                    AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.getApplicationInfo().uid,
                    app.getPackageName(), AppOpsManager.MODE_ERRORED);
        }
        shots = new File(phone, "telas");
        shots.mkdirs();
        System.out.println("Pasta do jogo: " + MuPaths.home(app));

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
        if (found.isEmpty()) throw new AssertionError("o manifesto não tem atividade MAIN/LAUNCHER");
        // The first resolved launcher is opened by explicit class name, which open() needs to load
        // the class.
        open(launcher.setClassName(app, found.get(0).activityInfo.name));
        print();
        // No next label is given here, so settle ends only when the screen is still or time runs
        // out.
        settle(null);

        String[] labels = System.getProperty("start.labels").split("\n");
        for (int i = 0; i < labels.length; i++) {
            if (labels[i].isEmpty()) continue;
            // Buttons are looked up on the current top screen only, and only among shown ones.
            Button button = find(top().getWindow().getDecorView(), labels[i]);
            if (button == null) throw new AssertionError("não há botão \"" + labels[i] + "\" na tela");
            System.out.println("\n>>> toque em \"" + labels[i] + "\"");
            button.performClick();
            // system() runs before print, so an activity started by the tap is pushed first and
            // becomes the screen that is printed.
            system();
            print();
            // Passing the following label lets settle return as soon as that button shows; the
            // last tap passes null.
            settle(i + 1 < labels.length ? labels[i + 1] : null);
        }
    }

    private Activity top() {
        // Needs at least one open() first, since peek() on an empty deque returns null.
        return screens.peek().get();
    }

    private void open(Intent intent) throws Exception {
        // The current screen is paused and stopped before the next one is built, as when one
        // activity covers another; it is never resumed.
        if (!screens.isEmpty()) screens.peek().pause().stop();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the new activity through create, start and resume before it becomes the
        // top.
        screens.push(Robolectric.buildActivity(type, intent).setup());
        System.out.println("\n=== " + type.getSimpleName());
    }

    /** Shows what the app handed the system: an activity, a chooser, the clipboard, a toast. */
    private void system() throws Exception {
        Intent started;
        // Drains every intent the top activity started; after open() the next pass reads from the
        // new top.
        while ((started = shadowOf(top()).getNextStartedActivity()) != null) {
            // A chooser wraps the shared intent in EXTRA_INTENT; its title, subject and text are
            // printed instead of anything being opened.
            if (Intent.ACTION_CHOOSER.equals(started.getAction())) {
                Intent shared = started.getParcelableExtra(Intent.EXTRA_INTENT);
                System.out.println("--- compartilhar: " + started.getCharSequenceExtra(Intent.EXTRA_TITLE)
                        + "\nassunto: " + shared.getStringExtra(Intent.EXTRA_SUBJECT)
                        + "\n" + shared.getStringExtra(Intent.EXTRA_TEXT) + "\n---");
            } else if (started.getComponent() != null
                    && started.getComponent().getPackageName().equals(top().getPackageName())) {
                open(started);
            } else {
                System.out.println("--- o sistema abre: " + started.getAction() + " " + started.getData());
            }
        }
        ClipData clip = ((ClipboardManager) top().getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        // Identity check: a new ClipData object prints even if its text repeats, while the same
        // object seen twice does not.
        if (clip != null && clip != lastClip) {
            System.out.println("--- área de transferência:\n" + clip.getItemAt(0).getText() + "\n---");
        }
        lastClip = clip;
        String toast = ShadowToast.getTextOfLatestToast();
        // Compared by text, so two toasts in a row with the same text print once.
        if (toast != null && !toast.equals(lastToast)) System.out.println("--- aviso: " + toast);
        lastToast = toast;
    }

    /** Runs the main looper with the real clock until the screen settles, the next label shows or time is up. */
    private void settle(String next) throws Exception {
        // phone.wait is in seconds; the default of 30 gives a deadline 30000 ms from now.
        long end = System.currentTimeMillis() + 1000L * Long.getLong("phone.wait", 30);
        String shown = screen(top().getWindow().getDecorView());
        long still = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            // Real time and looper time both advance by 100 ms per pass: the sleep lets other
            // threads work, and idleFor runs main-thread tasks due in that window.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            system();
            String now = screen(top().getWindow().getDecorView());
            // Each change reprints and saves the screen and restarts the stillness timer.
            if (!now.equals(shown)) {
                shown = now;
                still = System.currentTimeMillis();
                print();
            }
            // Early exit once the awaited next button is shown.
            if (next != null && find(top().getWindow().getDecorView(), next) != null) return;
            boolean idle = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero();
            // Settled means a zero next-task time on the main looper and no text change for over a
            // second; otherwise the loop just ends at the deadline without error.
            if (idle && System.currentTimeMillis() - still > 1000) return;
        }
    }

    private void print() throws Exception {
        View decor = top().getWindow().getDecorView();
        System.out.print(screen(decor));
        // The bitmap takes the decor's laid-out size, so the decor must have been measured with a
        // nonzero width and height.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // %02d pads to two digits, so shot 3 gives tela-03.png; past 99 the name grows to three
        // digits.
        File png = new File(shots, String.format("tela-%02d.png", ++shot));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(tela salva em " + png + ")");
    }

    /** The screen as text: each text and button label, top to bottom. */
    static String screen(View view) {
        // Invisible and gone views drop out together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) return "";
        // Button is tested before TextView because it is a TextView subclass; otherwise buttons
        // would print as plain text without brackets.
        if (view instanceof Button) return "[ " + ((Button) view).getText() + " ]\n";
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            return text.length() == 0 ? "" : text + "\n";
        }
        // Images with no drawable are skipped; an unset content description prints as null.
        if (view instanceof ImageView) {
            ImageView image = (ImageView) view;
            return image.getDrawable() == null ? "" : "(imagem: " + image.getContentDescription() + ")\n";
        }
        if (view instanceof ProgressBar) {
            ProgressBar bar = (ProgressBar) view;
            return "(barra: " + bar.getProgress() + " de " + bar.getMax() + ")\n";
        }
        if (view instanceof ViewGroup) {
            // Children in the order they stand on the screen, top to bottom.
            List<View> children = new ArrayList<>();
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) children.add(((ViewGroup) view).getChildAt(i));
            // Sorted by on-screen y; List.sort is stable, so children on the same row keep their
            // child order.
            children.sort(Comparator.comparingInt(child -> {
                int[] at = new int[2];
                child.getLocationOnScreen(at);
                return at[1];
            }));
            StringBuilder out = new StringBuilder();
            for (View child : children) out.append(screen(child));
            return out.toString();
        }
        // Any other leaf prints as its class name and pixel size, for example (View 100x40).
        return "(" + view.getClass().getSimpleName() + " " + view.getWidth() + "x" + view.getHeight() + ")\n";
    }

    static Button find(View view, String label) {
        // Depth-first in child order, not screen order, and the first match wins; isShown also
        // needs every ancestor visible, and contentEquals compares the label with the button's
        // CharSequence text character by character.
        if (view instanceof Button && view.isShown() && label.contentEquals(((Button) view).getText())) return (Button) view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = find(((ViewGroup) view).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }
}
