/*
 * Reads the app's most recent native crash, Java crash or ANR from the Android exit history and
 * formats it as text. `lastCrash` drives everything: it scans recent exits and, for a native
 * crash, reads the tombstone stream through `readAll` and hands the bytes to `decode`. `decode`
 * and its helpers all walk one shared byte array with `ProtoReader` instances, each limited to one
 * nested message slice by offset and length. No bytes are copied along the way.
 */
package com.welnovel.mu;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Busca o ultimo crash (nativo, Java ou ANR) no registro do Android (API 30+) e devolve o
 * motivo; para crash nativo (API 31+) tambem a pilha decodificada do tombstone.
 *
 * Se a API nao existir ou der erro, devolve vazio ou uma linha com o erro.
 */
final class MuTombstone {

    private MuTombstone() {}

    /**
     * Devolve o crash mais recente desde a data informada, ou vazio.
     * Se a saida mais recente do processo for anterior a data, devolve vazio.
     */
    static String lastCrash(Context context, long sinceMillis) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return "";
        try {
            ActivityManager am = (ActivityManager)
                    context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ApplicationExitInfo> exits =
                    am.getHistoricalProcessExitReasons(context.getPackageName(), 0, 8);
            for (ApplicationExitInfo ex : exits) {
                if (ex.getTimestamp() < sinceMillis) return "";
                int reason = ex.getReason();
                if (reason != ApplicationExitInfo.REASON_CRASH_NATIVE
                        && reason != ApplicationExitInfo.REASON_CRASH
                        && reason != ApplicationExitInfo.REASON_ANR) continue;

                StringBuilder sb = new StringBuilder();
                sb.append("motivo: ").append(reasonName(reason));
                if (ex.getDescription() != null) sb.append(" - ").append(ex.getDescription());
                sb.append('\n');
                if (reason == ApplicationExitInfo.REASON_CRASH_NATIVE
                        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    InputStream in = ex.getTraceInputStream();
                    if (in != null) {
                        // The stream is closed in `finally` even when decoding throws; that
                        // exception then reaches the outer catch.
                        try { sb.append(decode(readAll(in))); }
                        finally { in.close(); }
                    } else {
                        sb.append("(o Android nao guardou a pilha)\n");
                    }
                }
                return sb.toString();
            }
        } catch (Throwable t) {
            return "(nao consegui ler o crash do Android: " + t + ")\n";
        }
        return "";
    }

    private static String reasonName(int reason) {
        switch (reason) {
            case ApplicationExitInfo.REASON_CRASH_NATIVE: return "crash nativo";
            case ApplicationExitInfo.REASON_ANR: return "travou (ANR)";
            case ApplicationExitInfo.REASON_CRASH: return "crash Java";
            default: return "codigo " + reason;
        }
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        int r;
        while ((r = in.read(buf)) > 0) bo.write(buf, 0, r);
        return bo.toByteArray();
    }

    /** Decodifica o tombstone (protobuf) para texto. */
    private static String decode(byte[] data) {
        StringBuilder sb = new StringBuilder();
        ProtoReader r = new ProtoReader(data, 0, data.length);
        long crashingTid = -1;
        String signal = null;
        String abortMsg = null;
        List<String> causes = new ArrayList<>();
        List<int[]> threads = new ArrayList<>(); // {tid, off, len}
        List<String> logLines = new ArrayList<>();
        // The top-level fields are collected first and printed afterwards in a fixed order.
        // Threads are kept as {tid, offset, length} because `crashingTid` may appear after them,
        // and only the matching thread is decoded at the end.
        while (r.next()) {
            if (r.field == 6 && r.wire == 0) crashingTid = r.varint();
            else if (r.field == 14 && r.wire == 2) abortMsg = r.string();
            else if (r.field == 10 && r.wire == 2) signal = decodeSignal(r);
            else if (r.field == 15 && r.wire == 2) {
                int[] b = r.bytes();
                ProtoReader c = new ProtoReader(data, b[0], b[1]);
                while (c.next()) {
                    if (c.field == 1 && c.wire == 2) causes.add(c.string());
                    else c.skip();
                }
            } else if (r.field == 16 && r.wire == 2) {
                // Each field-16 entry is a nested message with a varint tid in field 1 and a
                // thread message in field 2. An entry without field 2 is dropped.
                int[] b = r.bytes();
                ProtoReader e = new ProtoReader(data, b[0], b[1]);
                long tid = -1;
                int[] thread = null;
                while (e.next()) {
                    if (e.field == 1 && e.wire == 0) tid = e.varint();
                    else if (e.field == 2 && e.wire == 2) thread = e.bytes();
                    else e.skip();
                }
                if (thread != null) threads.add(new int[] {(int) tid, thread[0], thread[1]});
            } else if (r.field == 18 && r.wire == 2) decodeLogs(r, logLines);
            else r.skip();
        }
        if (signal != null) sb.append(signal).append('\n');
        if (abortMsg != null && !abortMsg.isEmpty()) sb.append("abort: ").append(abortMsg.trim()).append('\n');
        for (String c : causes) sb.append("causa: ").append(c).append('\n');
        for (int[] t : threads) {
            if (t[0] == crashingTid) sb.append(decodeThread(data, t[1], t[2]));
        }
        // Ultimas 30 linhas de log do processo.
        if (!logLines.isEmpty()) {
            sb.append("--- log do processo (fim) ---\n");
            int from = Math.max(0, logLines.size() - 30);
            for (int i = from; i < logLines.size(); i++) {
                sb.append(logLines.get(i)).append('\n');
            }
        }
        return sb.toString();
    }

    /**
     * Consumes the length-delimited signal field from `r` and parses it on its own slice. The
     * address is appended only when field 8 is nonzero; for example, `addr` 4096 adds " endereco
     * 0x1000".
     */
    private static String decodeSignal(ProtoReader r) {
        int[] b = r.bytes();
        ProtoReader s = new ProtoReader(r.data, b[0], b[1]);
        String name = "?", desc = "";
        long addr = 0;
        boolean faulted = false;
        while (s.next()) {
            if (s.field == 2 && s.wire == 2) name = s.string();
            else if (s.field == 4 && s.wire == 2) desc = s.string();
            else if (s.field == 8 && s.wire == 0) { faulted = s.varint() != 0; }
            else if (s.field == 9 && s.wire == 0) addr = s.varint();
            else s.skip();
        }
        return "sinal " + name + " (" + desc + ")" + (faulted ? " endereco 0x" + Long.toHexString(addr) : "");
    }

    /**
     * Prints the thread name and up to 40 frames. Frames past 40 fall into the final `else` and
     * are skipped, which still advances the reader past them.
     */
    private static String decodeThread(byte[] data, int off, int len) {
        StringBuilder sb = new StringBuilder();
        ProtoReader t = new ProtoReader(data, off, len);
        int frame = 0;
        while (t.next()) {
            if (t.field == 2 && t.wire == 2) {
                sb.append("thread: ").append(t.string()).append('\n');
            } else if (t.field == 4 && t.wire == 2 && frame < 40) {
                int[] b = t.bytes();
                ProtoReader f = new ProtoReader(data, b[0], b[1]);
                long relPc = 0, functionOffset = 0;
                String fn = "", map = "";
                while (f.next()) {
                    if (f.field == 1 && f.wire == 0) relPc = f.varint();
                    else if (f.field == 4 && f.wire == 2) fn = f.string();
                    else if (f.field == 5 && f.wire == 0) functionOffset = f.varint();
                    else if (f.field == 6 && f.wire == 2) map = f.string();
                    else f.skip();
                }
                // Enxuga o caminho do mapa, deixando so o nome do arquivo.
                int slash = map.lastIndexOf('/');
                if (slash >= 0) map = map.substring(slash + 1);
                // For example, frame 3 in libc.so at relPc 0x1a2b gives "  #03 libc.so+0x1a2b".
                sb.append(String.format("  #%02d %s+0x%x", frame++, map, relPc));
                // The function offset is printed in decimal, while `relPc` is printed in hex.
                if (!fn.isEmpty()) sb.append(" (").append(fn).append('+').append(functionOffset).append(')');
                sb.append('\n');
            } else {
                t.skip();
            }
        }
        return sb.toString();
    }

    /**
     * Consumes one field-18 message from `arr`. Each field 2 inside it is one log entry, read for
     * priority (4), tag (5) and text (6).
     */
    private static void decodeLogs(ProtoReader arr, List<String> out) {
        int[] b = arr.bytes();
        ProtoReader l = new ProtoReader(arr.data, b[0], b[1]);
        while (l.next()) {
            if (l.field == 2 && l.wire == 2) {
                int[] bl = l.bytes();
                ProtoReader le = new ProtoReader(arr.data, bl[0], bl[1]);
                String text = "", tag = "";
                long prio = 0;
                while (le.next()) {
                    if (le.field == 4 && le.wire == 0) prio = le.varint();
                    else if (le.field == 5 && le.wire == 2) tag = le.string();
                    else if (le.field == 6 && le.wire == 2) text = le.string();
                    else le.skip();
                }
                // Prioridade 5 = WARN, 6 = ERROR, 7 = FATAL. So avisos pra cima, ou tags "Mu".
                if (prio >= Log.WARN || tag.startsWith("Mu")) {
                    out.add(tag + ": " + text.trim());
                }
            } else l.skip();
        }
    }

    /** Leitor minimo de protobuf (varint, campo fixo e bytes). */
    private static final class ProtoReader {
        final byte[] data;
        final int end;
        int pos;
        int field;
        int wire;

        ProtoReader(byte[] d, int start, int len) { data = d; pos = start; end = start + len; }

        /**
         * After a `true` return, the caller must read or skip the value. Otherwise the next call
         * would parse value bytes as a tag.
         */
        boolean next() {
            if (pos >= end) return false;
            long tag = varint();
            // For example, tag byte 0x32 (50) gives field 6 and wire type 2.
            field = (int) (tag >>> 3);
            wire = (int) (tag & 7);
            return true;
        }

        /**
         * Each byte contributes its low 7 bits, least significant first, and the high bit means
         * more bytes follow. For example, 0x96 0x01 gives 22 + (1 << 7) = 150. The loop also stops
         * at `end` even if the continuation bit is set.
         */
        long varint() {
            long v = 0;
            int shift = 0;
            while (pos < end) {
                int b = data[pos++];
                v |= (long) (b & 0x7f) << shift;
                if ((b & 0x80) == 0) break;
                shift += 7;
            }
            return v;
        }

        /** Corpo de campo length-delimited: devolve {offset, length}. */
        int[] bytes() {
            // Returns a view into `data` rather than a copy, and moves `pos` past the body.
            int len = (int) varint();
            int[] r = {pos, len};
            pos += len;
            return r;
        }

        String string() {
            int[] b = bytes();
            // Bytes are read as UTF-8. A decoding exception yields "?" instead of propagating.
            try { return new String(data, b[0], b[1], "UTF-8"); }
            catch (Exception e) { return "?"; }
        }

        /**
         * Wire type 1 is a fixed 8-byte value and type 5 a fixed 4-byte value. Any other unknown
         * type jumps to `end`, which stops the current loop over this slice.
         */
        void skip() {
            switch (wire) {
                case 0: varint(); break;
                case 1: pos += 8; break;
                case 2: bytes(); break;
                case 5: pos += 4; break;
                default: pos = end;
            }
        }
    }
}
