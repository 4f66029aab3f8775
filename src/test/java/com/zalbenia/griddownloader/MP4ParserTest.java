/*
 * Checks how MP4Parser finds the moov index and the mdat data in a cached file, which byte range
 * it still needs, and how it turns play shares and positions into file offsets. Each case writes
 * bytes built by Media to a temporary file. parse then runs parseAll with the full size and
 * loadIndexData before any getter is read. To stand for an unfinished download, the file is cut
 * short and padded with zeros back to full length, so missing boxes read as zero bytes rather than
 * as an early end.
 */
package com.zalbenia.griddownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MP4ParserTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The size passed in is the length the whole download will have, which can differ from what is
     * on disk; chunk offsets come only from loadIndexData, as the last test shows when it is
     * skipped.
     */
    MP4Parser parse(byte[] bytes, long size) throws Exception {
        File f = Media.write(tmp.newFile(), bytes);
        MP4Parser p = new MP4Parser(f.getPath());
        p.parseAll(size);
        p.loadIndexData();
        return p;
    }

    @Test
    public void moovIsTheNeededIndexBeforeOrAfterMdat() throws Exception {
        // ftyp 24 bytes; moov 8 * 5 + 16 + 4 * 100 = 456 bytes
        byte[] first = Media.mp4(2_000_000, 100, true);
        MP4Parser p = parse(first, first.length);
        assertEquals(24, p.getMoovBoxOffset());
        // mdat follows ftyp (24 bytes) and moov (456 bytes): 24 + 456 = 480.
        assertEquals(480, p.getMdatBoxOffset());
        assertEquals(1, p.getNeedPartListCount());
        // The needed part skips moov's 8-byte header, so it starts at 24 + 8 = 32 and runs 456 - 8
        // = 448 bytes.
        assertEquals(32, p.getNeedPartPosition(0));
        assertEquals(448, p.getNeedPartLength(0)); // the moov body ends where moov does
        assertEquals(100, p.getChunkOffsets().size());
        // The first chunk sits just past the mdat header: 480 + 8.
        assertEquals(488, (long) p.getChunkOffsets().get(0));

        byte[] last = Media.mp4(2_000_000, 100, false);
        // With moov last, it takes the final 456 bytes of the file.
        long moov = last.length - 456;
        p = parse(last, last.length);
        assertEquals(moov, p.getMoovBoxOffset());
        assertEquals(moov + 8, p.getNeedPartPosition(0));
        assertEquals(100, p.getChunkOffsets().size());

        // moov not received yet: the end side from mdat's end is needed
        p = parse(Arrays.copyOf(Arrays.copyOf(last, (int) moov), last.length), last.length);
        // The inner copy keeps everything before moov and the outer one pads back to full length
        // with zeros, so moov reads as absent; mdat now starts right after ftyp at 24.
        assertEquals(-1, p.getMoovBoxOffset());
        assertEquals(moov, p.getNeedPartPosition(0));
        assertEquals(moov, p.getEndSideOffset());
        assertEquals(24, p.getPlayDataOffset());
    }

    @Test
    public void co64AndZeroSizedBoxes() throws Exception {
        // The co64 body holds version/flags 0, a count of 3, then three 64-bit offsets beyond the
        // 32-bit range.
        ByteBuffer co64 = ByteBuffer.allocate(8 + 3 * 8).putInt(0).putInt(3).putLong(5_000_000_000L).putLong(6_000_000_000L).putLong(7_000_000_000L);
        byte[] ftyp = Media.box("ftyp", new byte[8]);
        byte[] moov = Media.box("moov", Media.box("trak", Media.box("mdia", Media.box("minf", Media.box("stbl", Media.box("co64", co64.array()))))));
        // An mdat header whose size field is 0, which in MP4 means the box runs to the end of the
        // file; the buffer adds 100 zero payload bytes after it.
        byte[] open = ByteBuffer.allocate(8).putInt(0).put("mdat".getBytes()).array();
        byte[] file = ByteBuffer.allocate(ftyp.length + moov.length + open.length + 100).put(ftyp).put(moov).put(open).array();
        MP4Parser p = parse(file, file.length);
        assertEquals(Arrays.asList(5_000_000_000L, 6_000_000_000L, 7_000_000_000L), p.getChunkOffsets());
        assertEquals(ftyp.length + moov.length, p.getMdatBoxOffset());
        // The size is reported as written, 0, and is not widened to the file end.
        assertEquals(0, p.getMdatBoxSize());
    }

    @Test
    public void positionsAreClampedToChunksAndPlayData() throws Exception {
        // 20 000 000 bytes with moov first: mdat at 480, and chunk i at 488 + 19 999 512 * i /
        // 100.
        byte[] mp4 = Media.mp4(20_000_000, 100, true);
        MP4Parser p = parse(mp4, mp4.length);
        long last = p.getChunkOffsets().get(99);
        // Share 0 is clamped up to the play data start, 480, and never lands before it.
        assertEquals(480, p.getOffsetWithPos(0, 0f, mp4.length));
        // A share above 1 does not run past the index: the result is 256 000 bytes before chunk
        // 94.
        assertEquals(p.getChunkOffsets().get(94) - 256_000, p.getOffsetWithPos(0, 1.5f, mp4.length));
        assertEquals(480, p.getCurrentPos(0, 100, mp4.length));
        // 50 of 100 played maps to two chunks ahead, chunk 52, while 300 of 100 is held at the
        // last chunk.
        assertEquals(p.getChunkOffsets().get(52), (Long) p.getCurrentPos(50, 100, mp4.length));
        assertEquals(last, p.getCurrentPos(300, 100, mp4.length));

        // Parsed without loadIndexData, so there are no chunk offsets to work from.
        p = new MP4Parser(Media.write(tmp.newFile(), mp4).getPath());
        p.parseAll(mp4.length);
        // No index gives no seek target, shown by -1.
        assertEquals(-1, p.getOffsetWithPos(0, 0.5f, mp4.length));
        // Without chunks the position is proportional over the play data: 25 of 100 gives 480 plus
        // a quarter of the bytes after 480.
        assertEquals(480 + (mp4.length - 480) / 4, p.getCurrentPos(25, 100, mp4.length));
        assertTrue(p.getPlayDataSize(mp4.length) == mp4.length - 480);
    }
}
