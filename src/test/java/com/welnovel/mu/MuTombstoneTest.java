/*
 * Builds a native tombstone by hand as protobuf bytes and registers it through Robolectric's
 * ActivityManager shadow as the trace of a native-crash exit record. It then checks the text that
 * MuTombstone.lastCrash makes from that record. Proto writes fields into one buffer in call order.
 * A nested message is embedded by copying its finished bytes, so an inner Proto must be complete
 * before msg is called with it.
 */
package com.welnovel.mu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;

/** Android's record of a crash, with a native tombstone made here. */
@RunWith(RobolectricTestRunner.class)
public class MuTombstoneTest {

    /** A protobuf message: varint fields and length-delimited ones. */
    private static final class Proto {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        private void varint(long v) {
            // Writes seven bits per byte, lowest first, and sets the high bit while more bits
            // remain; 0x1a2b (6699) becomes 0xab, then 0x34.
            for (; (v & ~0x7fL) != 0; v >>>= 7) out.write((int) (v & 0x7f) | 0x80);
            out.write((int) v);
        }

        Proto num(int field, long v) {
            // The tag uses wire type 0; field 6 gives the tag byte 0x30.
            varint(field << 3);
            varint(v);
            return this;
        }

        Proto bytes(int field, byte[] body) {
            // Wire type 2, followed by the length; field 16 gives the two-byte tag 0x82 0x01.
            varint(field << 3 | 2);
            varint(body.length);
            out.write(body, 0, body.length);
            return this;
        }

        Proto text(int field, String s) {
            return bytes(field, s.getBytes(StandardCharsets.UTF_8));
        }

        Proto msg(int field, Proto m) {
            return bytes(field, m.out.toByteArray());
        }
    }

    private static Proto thread(int tid, String name, String fn) {
        Proto frame = new Proto().num(1, 0x1a2b).text(4, fn).num(5, 12).text(6, "/data/app/lib/arm64/libmu.so");
        // A protobuf map entry: key 1 is the thread id and value 2 is the thread message, whose
        // field 4 holds its single frame.
        return new Proto().num(1, tid).msg(2, new Proto().num(1, tid).text(2, name).msg(4, frame));
    }

    private static Proto log(int priority, String tag, String text) {
        return new Proto().num(4, priority).text(5, tag).text(6, text);
    }

    /**
     * The description given here becomes the text after "motivo: crash nativo - " in the expected
     * report.
     */
    private static void exit(long time, byte[] trace) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).addApplicationExitInfo(
                ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                        .setReason(ApplicationExitInfo.REASON_CRASH_NATIVE).setTimestamp(time)
                        .setDescription("sinal 11").setTraceInputStream(new ByteArrayInputStream(trace)).build());
    }

    @Test
    public void nativeCrashDecodesSignalCausesCrashingThreadAndLog() {
        // Two threads are given so that field 6, set to 42, must select MuMain's stack and leave
        // RenderThread out.
        Proto tombstone = new Proto()
                .msg(10, new Proto().num(1, 11).text(2, "SIGSEGV").text(4, "SEGV_MAPERR").num(8, 1).num(9, 0x1000))
                .text(14, "falta textura\n")
                .msg(15, new Proto().text(1, "null pointer dereference"))
                .msg(16, thread(7, "RenderThread", "draw"))
                .msg(16, thread(42, "MuMain", "LoadMap"))
                .num(6, 42)
                .msg(18, new Proto().text(1, "main")
                        .msg(2, log(4, "ActivityManager", "info"))
                        .msg(2, log(6, "libc", "Fatal signal 11 "))
                        .msg(2, log(3, "MuGame", "carregando mapa")));
        exit(2000, tombstone.out.toByteArray());
        Context app = RuntimeEnvironment.getApplication();
        // The test expects an exit at time 2000 to give nothing for 3000 and the full report for
        // 1000.
        assertEquals("", MuTombstone.lastCrash(app, 3000));
        // The expected text drops the abort message's trailing newline and the libc line's
        // trailing space, and keeps only the file name from the frame's path. It also leaves out
        // the ActivityManager log entry.
        assertEquals("motivo: crash nativo - sinal 11\n"
                + "sinal SIGSEGV (SEGV_MAPERR) endereco 0x1000\n"
                + "abort: falta textura\n"
                + "causa: null pointer dereference\n"
                + "thread: MuMain\n"
                + "  #00 libmu.so+0x1a2b (LoadMap+12)\n"
                + "--- log do processo (fim) ---\n"
                + "libc: Fatal signal 11\n"
                + "MuGame: carregando mapa\n", MuTombstone.lastCrash(app, 1000));
    }
}
