/*
 * Checks MuPaths: which of the public and private homes is the game folder, how a child name is
 * matched ignoring case, and how read keeps only the end of a file. Public storage is pointed at a
 * temporary folder before the two homes are read.
 */
package com.welnovel.mu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Where the game lives, and how its files are found and read. */
@RunWith(RobolectricTestRunner.class)
public class MuPathsTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Context app;
    private File pub, priv;

    @Before
    public void phone() throws Exception {
        ShadowEnvironment.addExternalDir("emulated0");
        ShadowEnvironment.setExternalStorageDirectory(tmp.newFolder("storage").toPath());
        app = RuntimeEnvironment.getApplication();
        pub = MuPaths.publicHome();
        priv = MuPaths.privateHome(app);
    }

    private static void game(File home) {
        new File(home, "Data/Custom").mkdirs();
        MuPaths.write(new File(home, "Data/Custom/Config.kyron"), "x");
    }

    @Test
    public void homePrefersPublicUnlessOnlyPrivateHasData() {
        assertEquals(pub, MuPaths.home(app));
        game(priv);
        assertEquals(priv, MuPaths.home(app));
        MuPaths.write(new File(priv, MuDownloader.BUSY_FILE), "instalando");
        assertEquals(pub, MuPaths.home(app));
        new File(priv, MuDownloader.BUSY_FILE).delete();
        game(pub);
        assertEquals(pub, MuPaths.home(app));
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.getApplicationInfo().uid,
                app.getPackageName(), AppOpsManager.MODE_ERRORED);
        assertEquals(priv, MuPaths.home(app));
    }

    @Test
    public void childMatchesAnyCaseElseTheExactPath() throws Exception {
        File folder = tmp.newFolder("jogo");
        // An existing DATA folder answers for Data; a missing Music, or any name under a missing
        // folder, comes back as the exact path asked for.
        new File(folder, "DATA").mkdir();
        assertEquals(new File(folder, "DATA"), MuPaths.child(folder, "Data"));
        assertEquals(new File(folder, "Music"), MuPaths.child(folder, "Music"));
        assertEquals(new File(folder, "nada/Data"), MuPaths.child(new File(folder, "nada"), "Data"));
    }

    @Test
    public void readKeepsTheTail() throws Exception {
        File log = tmp.newFile("MuError.log");
        MuPaths.write(log, "linha velha\nlinha nova\n");
        // The limit counts from the end: "linha nova\n" is 11 characters, so a limit of 11 keeps
        // just the last line; a missing file reads as empty.
        assertEquals("linha nova\n", MuPaths.read(log, 11));
        assertEquals("linha velha\nlinha nova\n", MuPaths.read(log, 100));
        assertEquals("", MuPaths.read(new File(log.getParent(), "nenhum.log"), 100));
    }
}
