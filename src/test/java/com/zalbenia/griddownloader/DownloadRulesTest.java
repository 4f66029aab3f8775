/*
 * Robolectric tests of the download library's rules, each pinning exact values. They cover
 * FileDownloadInfo merging finished byte ranges and saving them for resume, and MovieDownloader2's
 * slice scheduling and subtitle charset handling, reached through reflection. PacketFactory's
 * little-endian layouts, MyUtil.split, SearchMemberThread's parsing of member lists served from
 * loopback sockets, TrafficLogSender's counters and CallMessageBox's waiting are also checked.
 * Several tests write MovieDownloader2's static fields, which stay set across tests, so
 * smi_charset is put back to "auto" afterwards.
 */
package com.zalbenia.griddownloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;

import com.drametec.xmplayer.Waits;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.StandInServers;

/** Rules of the download library. */
@RunWith(RobolectricTestRunner.class)
public class DownloadRulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Renders slices in list order as half-open [start,end) ranges, so the asserts check order as
     * well as bounds.
     */
    static String slices(FileDownloadInfo info) {
        StringBuilder sb = new StringBuilder();
        for (FileSlice s : info.sliceList) sb.append('[').append(s.start).append(',').append(s.end).append(')');
        return sb.toString();
    }

    static String slice(FileSlice s) {
        return "[" + s.start + "," + s.end + ")";
    }

    @Test
    public void fileSlicesMergeKeepOrderAndGiveGaps() {
        FileDownloadInfo info = new FileDownloadInfo(tmp.getRoot().getPath(), 1000);
        // Finished ranges arrive out of order and still end up sorted by start.
        info.endDownloadSlice(500, 100);
        info.endDownloadSlice(100, 100);
        info.endDownloadSlice(800, 50);
        assertEquals("[100,200)[500,600)[800,850)", slices(info));
        info.endDownloadSlice(200, 50);   // joins the end of a slice
        info.endDownloadSlice(450, 50);   // joins the start of a slice
        info.endDownloadSlice(90, 200);   // covers a slice in the middle
        // The earlier [100,250) lies inside [90,290), so the two became one.
        assertEquals("[90,290)[450,600)[800,850)", slices(info));
        // Overlaps [90,290) and swallows [450,600) and [800,850), leaving one range from 90 to
        // 860.
        info.endDownloadSlice(280, 580);  // reaches over two slices
        assertEquals("[90,860)", slices(info));

        // From 0 the gap runs up to 90; from 300, inside the downloaded range, it starts at 860;
        // from 900, already in a gap, it starts there.
        assertEquals("[0,90)", slice(info.getNextPosition(0)));
        assertEquals("[860,1000)", slice(info.getNextPosition(300)));
        assertEquals("[900,1000)", slice(info.getNextPosition(900)));
        assertEquals(860, info.getDownEndPosition(90));
    }

    @Test
    public void downloadInfoResumesDroppingBadSlices() throws Exception {
        FileDownloadInfo info = new FileDownloadInfo(tmp.getRoot().getPath(), 1000);
        info.save();
        assertFalse(new File(tmp.getRoot(), info.save_file_name).exists());
        info.reset("movie.mp4", "hash1", 1000);
        info.endDownloadSlice(0, 300);
        // Added straight to the list, skipping the merge: one ends before it starts and one ends
        // past the 1000-byte file; resuming drops both.
        info.sliceList.add(new FileSlice(700, 600));
        info.sliceList.add(new FileSlice(900, 1200));
        info.save();

        // Reads the saved state from the same folder: file size comes back as the saved 1000, not
        // the 5 passed here, and save_size is the 300 bytes of the one kept range.
        FileDownloadInfo resumed = new FileDownloadInfo(tmp.getRoot().getPath(), 5);
        assertEquals("hash1", resumed.file_hash);
        assertEquals("movie.mp4", resumed.real_name);
        assertEquals(1000, resumed.file_size);
        assertEquals("[0,300)", slices(resumed));
        assertEquals(300, resumed.save_size);
    }

    static Method hidden(String name, Class<?>... types) throws Exception {
        Method m = MovieDownloader2.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m;
    }

    @Test
    public void lostSlicesGoFirstAndFreshSlicesAreCapped() throws Exception {
        MovieDownloader2.file_down_info = new FileDownloadInfo(tmp.getRoot().getPath(), 10_000);
        MovieDownloader2.file_down_info.endDownloadSlice(0, 100);
        // Bytes 0 to 100 are done, with last_down_req_pos at 50.
        MovieDownloader2.last_down_req_pos = 50;
        Method next = hidden("getNextDownloadSlice", long.class, boolean.class);
        Method lost = hidden("addLostSlice", long.class, long.class);
        lost.invoke(null, 5000L, 9000L);
        lost.invoke(null, 3000L, 3500L);
        // Lost ranges come first and whole: [5000,9000) is not cut to the 1000 asked, and here the
        // lower start comes out first though added second. Fresh ranges then start at the first
        // gap, 100, at most 1000 bytes each.
        assertEquals("[3000,3500)", slice((FileSlice) next.invoke(null, 1000L, true)));
        assertEquals("[5000,9000)", slice((FileSlice) next.invoke(null, 1000L, true)));
        assertEquals("[100,1100)", slice((FileSlice) next.invoke(null, 1000L, true)));
        assertEquals("[1100,2100)", slice((FileSlice) next.invoke(null, 1000L, false)));
    }

    @Test
    public void smiCharsetIsDetectedAndConvertedToUtf8() throws Exception {
        // The same Hangul text is tried as UTF-8, EUC-KR and UTF-16, whose Java encoder writes a
        // byte-order mark first.
        Method check = hidden("checkCharset", byte[].class);
        String text = "<SYNC Start=0>안녕하세요";
        assertEquals("UTF-8", check.invoke(null, (Object) text.getBytes(StandardCharsets.UTF_8)));
        assertEquals("EUC-KR", check.invoke(null, (Object) text.getBytes(Charset.forName("EUC-KR"))));
        assertEquals("UTF-16", check.invoke(null, (Object) text.getBytes(StandardCharsets.UTF_16)));

        File out = tmp.newFile("a.smi");
        Method save = hidden("saveSmiCharset", byte[].class, String.class);
        // With cp949 set or with auto detecting EUC-KR, the file ends up UTF-8 both times, the
        // encoding loadSubtitle decodes.
        MovieDownloader2.smi_charset = "cp949";
        save.invoke(null, text.getBytes(Charset.forName("MS949")), out.getPath());
        assertEquals(text, new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
        MovieDownloader2.smi_charset = "auto";
        save.invoke(null, text.getBytes(Charset.forName("EUC-KR")), out.getPath());
        assertEquals(text, new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void packetsAreLittleEndianWithHeaderAndTail() {
        // intToByteArray writes the low byte first, as many bytes as asked; asked for 3 it gives
        // three zero bytes.
        assertArrayEquals(new byte[]{0x34, 0x12}, PacketFactory.intToByteArray(0x1234, 2));
        assertArrayEquals(new byte[]{0x04, 0x03, 0x02, 0x01}, PacketFactory.intToByteArray(0x01020304, 4));
        assertArrayEquals(new byte[3], PacketFactory.intToByteArray(7, 3));
        assertEquals(0x80FF7F01, PacketFactory.byteArrayToInt(new byte[]{0x01, 0x7F, (byte) 0xFF, (byte) 0x80}, 9));

        // Two data bytes give a 12-byte header holding type 7, whole length 18 and the given
        // length 2, then the data at 12 and 13, then four spaces: 12 + 2 + 4 = 18.
        byte[] packet = PacketFactory.pack(7, new byte[]{9, 8}, 2);
        ByteBuffer b = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(18, packet.length);
        assertEquals(7, b.getInt());
        assertEquals(18, b.getInt());
        assertEquals(2, b.getInt());
        assertEquals("    ", new String(packet, 14, 4, StandardCharsets.US_ASCII));

        ByteBuffer grid = ByteBuffer.wrap(PacketFactory.fileDownloadHashStartPacket("abc", -5, 300)).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(81, grid.capacity());
        // The negative start -5 goes out as 0, while 300 is written as given.
        assertEquals(0, grid.getLong(65));
        assertEquals(300, grid.getLong(73));
        ByteBuffer idc = ByteBuffer.wrap(PacketFactory.IDCDownloadReqPacket("dir/a.mp4", 10, 20)).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(792, idc.capacity());
        // Fixed 792 bytes: an int 1, the path as ASCII from offset 4, and the two longs at 520 and
        // 528.
        assertEquals(1, idc.getInt(0));
        assertEquals("dir/a.mp4", new String(idc.array(), 4, 9, StandardCharsets.US_ASCII));
        assertEquals(10, idc.getLong(520));
        assertEquals(20, idc.getLong(528));
        ByteBuffer search = ByteBuffer.wrap(PacketFactory.searchMemberListPacket("site", "hash", 1234)).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("hash", new String(search.array(), 32, 4, StandardCharsets.US_ASCII));
        assertEquals(1234, search.getLong(224));
        int key = search.getInt(232);
        assertTrue(key >= 1 && key <= 10000);
    }

    @Test
    public void splitKeepsEmptyFieldsBetweenRepeatedSeparators() {
        // Empty fields between and before separators are kept but a trailing one is not;
        // separators may be longer than one character, and a string without one comes back whole.
        assertArrayEquals(new String[]{"a", "", "b"}, MyUtil.split("a||b", "|"));
        assertArrayEquals(new String[]{"", "a", "b"}, MyUtil.split("|a|b|", "|"));
        assertArrayEquals(new String[]{"x", "y"}, MyUtil.split("x::y", "::"));
        assertArrayEquals(new String[]{"xyz"}, MyUtil.split("xyz", "|"));
    }

    /** What the search stand-in in members() answers: the data of a packet, or raw bytes. */
    volatile byte[] answer;
    /** Sends the answer in two parts, 200 ms apart. */
    volatile boolean split;

    List<String> members(String list, boolean packed) throws Exception {
        // 236 bytes ahead of the list plus a zero after it; the 64 'G's at offset 160 come back as
        // the grid hash.
        byte[] body = new byte[236 + list.length() + 1];
        System.arraycopy("G".repeat(64).getBytes(StandardCharsets.US_ASCII), 0, body, 160, 64);
        System.arraycopy(list.getBytes(StandardCharsets.US_ASCII), 0, body, 236, list.length());
        answer = packed ? PacketFactory.pack(58000, body, body.length) : new byte[]{1, 2, 3};
        SearchMemberThread t = new SearchMemberThread("site", "hash", 10);
        t.start();
        // join waits for the search to end before addrs and grid_hash are read; the hash is listed
        // only when some address was found.
        t.join();
        List<String> out = new ArrayList<>();
        if (!t.addrs.isEmpty()) out.add(t.grid_hash);
        for (Address a : t.addrs) out.add(a.ip + ":" + a.port);
        return out;
    }

    @Test
    public void memberListParsingDropsWhatIsMalformed() throws Exception {
        List<ServerSocket> servers = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            // Eight servers on loopback ports 63100 to 63107 answer every connection with the
            // current answer.
            ServerSocket server = new ServerSocket(63100 + i, 8, InetAddress.getLoopbackAddress());
            servers.add(server);
            new Thread(() -> {
                while (true) {
                    try (Socket s = server.accept()) {
                        s.getInputStream().read(new byte[300]);
                        // With split set, the first 20 bytes go alone and the rest 200 ms later,
                        // so the reply has to be put together from more than one read.
                        int cut = split ? 20 : answer.length;
                        s.getOutputStream().write(answer, 0, cut);
                        if (split) Thread.sleep(200);
                        s.getOutputStream().write(answer, cut, answer.length - cut);
                    } catch (Exception e) {
                        return;
                    }
                }
            }).start();
        }
        try {
            String grid = "G".repeat(64);
            assertEquals(List.of(grid, "1.2.3.4:80"), members("1.2.3.4|80", true));
            assertEquals(List.of(grid, "10.0.0.1:9101"), members("10.0.0.1|9101|10.0.0.2", true));
            assertEquals(List.of(grid, "10.0.0.1:9101"), members("10.0.0.1|9101|10.0.0.2|x|10.0.0.3|1", true));
            assertEquals(List.of(), members("", true));
            assertEquals(List.of(), members("10.0.0.1|9101", false));
            split = true;
            assertEquals(List.of(grid, "1.2.3.4:80", "5.6.7.8:81"), members("1.2.3.4|80|5.6.7.8|81", true));
        } finally {
            for (ServerSocket s : servers) s.close();
        }
    }

    @Test
    public void trafficCountsBySourceAndKeepsThemWhenSendFails() throws Exception {
        TrafficLogSender sender = new TrafficLogSender();
        sender.setBasicInfo("10.1.1.1", "site");
        // IDC traffic counts as cdn size and grid members as peer size: 100, and 40 + 2 = 42.
        sender.addSize(MovieDownloader2.ServerType.IDC_SERVER, 100);
        sender.addSize(MovieDownloader2.ServerType.GRID_MEMBER, 40);
        sender.addSize(MovieDownloader2.ServerType.GRID_MEMBER, 2);
        Field dns = TrafficLogSender.class.getDeclaredField("dns");
        dns.setAccessible(true);
        String host = (String) dns.get(sender);
        dns.set(sender, "unknown.example");   // the name lookup fails
        sender.sendTcp();
        dns.set(sender, host);
        // The real host, with no collector running yet, delivers nothing as well; the counts stay
        // 100 and 42.
        sender.sendTcp();
        assertEquals(100, sender.getCdn_size());
        assertEquals(42, sender.getPeer_size());

        StandInServers collector = new StandInServers(tmp.getRoot());
        collector.start(0, 0);
        try {
            sender.sendTcp();
            assertEquals(List.of("site 100 42 1 1 10.1.1.1"), collector.reports);
            // A delivered report resets both counts, and a send with nothing counted adds no
            // report.
            assertEquals(0, sender.getCdn_size() + sender.getPeer_size());
            sender.sendTcp();
            assertEquals(1, collector.reports.size());
        } finally {
            collector.stop();
        }
    }

    @Test
    public void messageBoxWaitsWholeIntervalsAndReportsTheButton() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CallMessageBox box = new CallMessageBox(activity, "title", "message", true);
        long start = System.nanoTime();
        // Asked for 100 ms it blocks at least 300, yet asked for 599 it returns within 600, so the
        // time is not waited exactly; no button was pressed, so the result is false.
        box.waitClose(100);
        long waited = (System.nanoTime() - start) / 1_000_000;
        assertTrue(waited >= 300);
        start = System.nanoTime();
        box.waitClose(599);
        assertTrue((System.nanoTime() - start) / 1_000_000 < 600);
        assertFalse(box.getResult());

        // The dialog is shown asynchronously, so the main looper runs until it exists.
        Waits.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        start = System.nanoTime();
        // After the positive button, a 10-second wait returns within 300 ms with a true result.
        box.waitClose(10_000);
        assertTrue((System.nanoTime() - start) / 1_000_000 < 300);
        assertTrue(box.getResult());
    }
}
