/*
 * Runs AVIParser and MKVParser over files built by Media and checks the same getters that
 * MP4ParserTest uses: the header region, the data region, the index range still needed, and how
 * play shares become offsets. The constants describe the AVI layout that Media.avi produces with
 * 50 pairs of 1000-byte chunks, so expected offsets are computed rather than read back. Partial
 * downloads are simulated by zero-padding or truncating the written file while parseAll still gets
 * the full size.
 */
package com.zalbenia.griddownloader;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

/** The native AVI and MKV parsing rules, through AVIParser and MKVParser. */
@RunWith(RobolectricTestRunner.class)
public class NativeParserTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * MOVI_SIZE counts the whole LIST: 8 header bytes, the 4-byte tag and 100 chunks of 1008
     * bytes, 100 812 in all; idx1 starts right after it at 100 900.
     */
    static final int CHUNK = 1000, CHUNKS = 50;
    /** RIFF header 12 bytes, LIST hdrl 76 bytes, then LIST movi with its first chunk at 100. */
    static final long MOVI = 88, MOVI_SIZE = 12 + CHUNKS * 2 * (8 + CHUNK), IDX1 = MOVI + MOVI_SIZE;

    /**
     * Video chunks are the even ones, so video chunk i starts 2 * i * 1008 bytes after the first
     * chunk at 100.
     */
    static long videoChunk(int i) {
        return 100 + 2L * i * (8 + CHUNK);
    }

    /**
     * parseAll gets the full size even when the file on disk is shorter.
     */
    MyFileParser parse(MyFileParser p, long size) {
        p.parseAll(size);
        p.loadIndexData();
        return p;
    }

    @Test
    public void aviIndexIsNeededFirstAndLoadsVideoChunks() throws Exception {
        byte[] avi = Media.avi(CHUNKS, CHUNK, true);
        File f = Media.write(tmp.newFile("a.avi"), avi);
        MyFileParser p = parse(new AVIParser(f.getPath()), avi.length);
        // The header region is hdrl, 76 bytes right after the 12-byte RIFF header; the data region
        // is the whole movi LIST.
        assertEquals(12, p.getMoovBoxOffset());
        assertEquals(76, p.getMoovBoxSize());
        assertEquals(MOVI, p.getMdatBoxOffset());
        assertEquals(MOVI_SIZE, p.getMdatBoxSize());
        assertEquals(1, p.getNeedPartListCount());
        assertEquals(IDX1, p.getNeedPartPosition(0));
        // The needed part runs from idx1 to the end: 8 header bytes plus 100 entries of 16 bytes,
        // 1608 in all.
        assertEquals(avi.length - IDX1, p.getNeedPartLength(0));
        // two chunks ahead of the share played; seek targets back off 256000 bytes, never before movi
        assertEquals(videoChunk(27), p.getCurrentPos(1, 2, avi.length));
        // Halfway is about 50 500 bytes in, and backing off 256 000 would fall before movi, so
        // movi itself comes back.
        assertEquals(MOVI, p.getOffsetWithPos(0, 0.5f, avi.length));

        // the index not received yet (zeros): everything after movi is needed
        Media.write(f, Arrays.copyOf(Arrays.copyOf(avi, (int) IDX1), avi.length));
        // Zeros at idx1 yield no entries, but the needed range stays the same.
        p = parse(new AVIParser(f.getPath()), avi.length);
        assertEquals(IDX1, p.getNeedPartPosition(0));
        assertEquals(avi.length - IDX1, p.getNeedPartLength(0));
        // cut short: only the whole entries that arrived count, and without them the position is proportional
        assertEquals(MOVI + MOVI_SIZE / 2, p.getCurrentPos(1, 2, avi.length));
        // Keeps idx1's header, 10 whole entries and 7 bytes of the 11th; those 10 entries cover
        // video chunks 0 to 4.
        Media.write(f, Arrays.copyOf(avi, (int) IDX1 + 8 + 16 * 10 + 7));
        p = parse(new AVIParser(f.getPath()), avi.length);
        // Everything played maps past the known entries, so the result stops at the last known
        // video chunk, 4.
        assertEquals(videoChunk(4), p.getCurrentPos(1, 1, avi.length));
    }

    @Test
    public void aviWithoutIndexOrHeader() throws Exception {
        byte[] avi = Media.avi(CHUNKS, CHUNK, false);
        File f = Media.write(tmp.newFile("a.avi"), avi);
        MyFileParser p = parse(new AVIParser(f.getPath()), avi.length);
        // Without idx1 there is no index range to fetch.
        assertEquals(0, p.getNeedPartListCount());
        assertEquals(-1, p.getOffsetWithPos(0, 0.5f, avi.length));
        // With no index the position is proportional: 88 + 100 812 / 4.
        assertEquals(MOVI + MOVI_SIZE / 4, p.getCurrentPos(1, 4, avi.length));

        // An all-zero file matches neither format, so both parsers report -1 for both regions.
        Media.write(f, new byte[4096]);
        p = parse(new AVIParser(f.getPath()), 4096);
        assertEquals(-1, p.getMoovBoxOffset());
        assertEquals(-1, p.getMdatBoxOffset());
        p = parse(new MKVParser(f.getPath()), 4096);
        assertEquals(-1, p.getMoovBoxOffset());
        assertEquals(-1, p.getMdatBoxOffset());
    }

    @Test
    public void mkvCuesFoundThroughSeekHead() throws Exception {
        byte[] mkv = Media.mkv(40, CHUNK);
        File f = Media.write(tmp.newFile("a.mkv"), mkv);
        // EBML header 30 bytes, Segment header 12, SeekHead 58, Info 31, Clusters 38 + CHUNK each
        long segment = 42, seekHead = 58, info = 31;
        // A cluster is its 12-byte header, a 17-byte timecode element and a 9-byte header for the
        // data element plus CHUNK, 1038 bytes in all; the cues start after all 40 clusters.
        long firstCluster = segment + seekHead + info, cluster = 12 + 17 + 9 + CHUNK;
        long cues = firstCluster + 40 * cluster;
        MyFileParser p = parse(new MKVParser(f.getPath()), mkv.length);
        // The header region spans SeekHead and Info, 89 bytes, measured from the segment data
        // start.
        assertEquals(segment, p.getMoovBoxOffset());
        assertEquals(firstCluster - segment, p.getMoovBoxSize());
        assertEquals(firstCluster, p.getMdatBoxOffset());
        assertEquals(cues - firstCluster, p.getMdatBoxSize());
        // The cues, found through the SeekHead, are needed from their start to the end of the
        // file.
        assertEquals(cues, p.getNeedPartPosition(0));
        assertEquals(mkv.length - cues, p.getNeedPartLength(0));
        // A quarter of 40 clusters is 10, and two ahead gives cluster 12.
        assertEquals(firstCluster + 12 * cluster, p.getCurrentPos(1, 4, mkv.length));
        // With only 40 clusters of about 1 KB, the target lands on the lower clamp, the first
        // cluster.
        assertEquals(firstCluster, p.getOffsetWithPos(0, 0.9f, mkv.length));

        // The file is cut off where the cues begin: the needed range is unchanged, and with no
        // cues there is no seek target.
        Media.write(f, Arrays.copyOf(mkv, (int) cues));
        p = parse(new MKVParser(f.getPath()), mkv.length);
        assertEquals(cues, p.getNeedPartPosition(0));
        assertEquals(mkv.length - cues, p.getNeedPartLength(0));
        assertEquals(-1, p.getOffsetWithPos(0, 0.9f, mkv.length));
    }
}
