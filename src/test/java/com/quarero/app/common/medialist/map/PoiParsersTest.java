package com.quarero.app.common.medialist.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quarero.app.common.helper.DrHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** GPS from video (job 16): small .ts/.mp4/.mov files built byte by byte, read through parseVideoFile. */
@RunWith(RobolectricTestRunner.class)
public class PoiParsersTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final DrHelper.DrCallback plain = new DrHelper.DrCallback() {};
    private final DrHelper.DrCallback novatek = new DrHelper.DrCallback() {
        @Override public boolean isNovatek() { return true; }
    };

    /** 2024-06-15 12:34:sec UTC as the parsers print it (device zone). */
    private static String time(int sec) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(2024, Calendar.JUNE, 15, 12, 34, sec);
        return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(c.getTime());
    }

    /** The 44-byte little-endian record of the TS, MP4x1 and MOV formats, at 22°32.5'N 114°03'E. */
    private static byte[] rec(int sec, float knots, float angle, int event) {
        return ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).putInt(12).putInt(34).putInt(sec)
                .putInt(24).putInt(6).putInt(15).put((byte) 'A').put((byte) 'N').put((byte) 'E').put((byte) event)
                .putFloat(2232.5f).putFloat(11403.0f).putFloat(knots).putFloat(angle).array();
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    private static byte[] be(int... v) {
        ByteBuffer b = ByteBuffer.allocate(v.length * 4);
        for (int i : v) b.putInt(i);
        return b.array();
    }

    private static byte[] box(String type, byte[]... parts) {
        byte[] body = cat(parts);
        return cat(be(body.length + 8), type.getBytes(), body);
    }

    private String write(String name, byte[]... parts) throws IOException {
        File f = tmp.newFile(name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(cat(parts));
        }
        return f.getPath();
    }

    private static void assertPoi(Poi p, int sec, float kmh, boolean event) {
        assertEquals(time(sec), p.date);
        assertEquals(22.541666f, p.latitude, 1e-4);
        assertEquals(114.05f, p.longitude, 1e-4);
        assertTrue(p.active);
        assertEquals(kmh, p.speed, 1e-3);
        assertEquals(event, p.event);
    }

    /** The parser let go of the file: no descriptor of this process (Linux /proc/self/fd) still points at it. */
    private static void assertClosed(String path) throws IOException {
        String file = new File(path).getCanonicalPath();
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                assertNotEquals(file, Files.readSymbolicLink(fd.toPath()).toString());
            } catch (IOException gone) {
                // the descriptor listing the folder closed meanwhile
            }
        }
    }

    private static byte[] tsPacket(byte[] head, byte[] rec) {
        return ByteBuffer.allocate(188).put(head).put(new byte[10 - head.length]).put(rec).array();
    }

    private static byte[] mp4x2Rec(double lng, int speed, int sec) {
        return ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN).putDouble(2232.5).putDouble(lng).putInt(10)
                .putShort((short) speed).put(new byte[] {24, 6, 15, 12, 34, (byte) sec, 0, 1, 0, 0}).array();
    }

    /** A Novatek .MOV: moov/trak/mdia(hdlr soun, minf/stbl(stsd mono 16-bit 48 kHz, stco)); GPS one second of audio into the chunk. */
    private static byte[] mov(int tailLength) {
        byte[] sample = ByteBuffer.allocate(36).putInt(36).put("twos".getBytes()).put(new byte[6]).putShort((short) 1)
                .putInt(0).putInt(0).putShort((short) 1).putShort((short) 16).putInt(0)
                .putShort((short) 48000).putShort((short) 0).array();
        byte[] stbl = box("stbl", box("stsd", be(0, 1), sample), box("stco", be(0, 1, 144)));
        byte[] moov = box("moov", box("trak", box("mdia", box("hdlr", be(0, 0), "soun".getBytes(), new byte[12]),
                box("minf", stbl))));
        // 48000 * 16 / 8 = 96000 bytes a second, rounded up to 3 * 32 KB.
        byte[] gps = cat(new byte[8], "GPS".getBytes(), new byte[5], rec(56, 10f, 90f, 0));
        return cat(moov, new byte[98304], Arrays.copyOf(gps, tailLength));
    }

    @Test
    public void parsesEachFormat() throws IOException {
        // .ts: GPS packets start 'G' 'C' 0; other packets are skipped; a stop keeps the last heading
        String ts = write("a.ts", tsPacket(new byte[] {'G', 'C', 0}, rec(56, 10f, 90f, 0)),
                tsPacket(new byte[] {0x47, 0x01, 0}, rec(0, 0f, 0f, 0)),
                tsPacket(new byte[] {'G', 'C', 0}, rec(57, 0f, 45f, 1)));
        List<Poi> pois = plain.parseVideoFile(ts);
        assertEquals(2, pois.size());
        assertPoi(pois.get(0), 56, 18.52f, false);
        assertPoi(pois.get(1), 57, 0f, true);
        assertEquals(90f, pois.get(1).angle, 0f);
        assertClosed(ts);

        // .mp4 (gpsa store frequency 2, gps0 records): each record is listed twice; heading east gives 360 - 90
        String mp4 = write("b.mp4", box("ftyp", "isom".getBytes(), new byte[4]), box("gpsa", new byte[] {2, 8, 0, 0}),
                box("gps0", mp4x2Rec(11403.0, 20, 56), mp4x2Rec(11404.0, 0, 57)));
        pois = plain.parseVideoFile(mp4);
        assertEquals(4, pois.size());
        assertPoi(pois.get(1), 56, 20f, false);
        assertEquals(time(57), pois.get(2).date);
        assertEquals(114.066666f, pois.get(3).longitude, 1e-4);
        assertEquals(270f, pois.get(0).angle, 0.1f);
        assertClosed(mp4);

        // Novatek .mp4: moov holds a "gps " index of (offset, size) entries
        String nmp4 = write("c.mp4", box("moov", box("gps ", be(0, 1, 32, 60))), new byte[16], rec(56, 10f, 90f, 0));
        pois = novatek.parseVideoFile(nmp4);
        assertEquals(1, pois.size());
        assertPoi(pois.get(0), 56, 18.52f, false);
        assertClosed(nmp4);

        // Novatek .MOV: the MP4 index is missing, so the MOV parser reads the audio chunk
        pois = novatek.parseVideoFile(write("d.MOV", mov(60)));
        assertEquals(1, pois.size());
        assertPoi(pois.get(0), 56, 18.52f, false);
    }

    @Test
    public void refusesMalformedFiles() throws IOException {
        assertNull(PoiParserTSx1.parseFile(write("a.ts", new byte[189])));
        assertNull(PoiParserMP4x2.parseMP4File(write("b.mp4", box("gps0", new byte[40]))));
        assertNull(PoiParserMP4x2.parseMP4File(write("b.mov", box("gps0", mp4x2Rec(11403.0, 20, 56)))));
        assertNull(PoiParserMP4x1.parseFile(write("c.mp4", box("moov", box("gps ", be(0, 1, 32, 60))), new byte[30])));
        assertNull(PoiParserMOVx1.parseFile(write("d.mov", mov(40))));
    }
}
