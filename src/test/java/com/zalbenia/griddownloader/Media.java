/*
 * Builds in memory the media byte layouts that the parser and player tests feed to the code under
 * test, and writes them to files. MP4 boxes are big-endian with sizes that include their 8-byte
 * header. RIFF chunks are little-endian with sizes that leave the header out. EBML elements use a
 * fixed 8-byte size. Each builder nests these helpers, so every size is computed from the parts
 * actually written. Payloads come from a Random seeded by the shape arguments, so equal arguments
 * give equal bytes in every run.
 */
package com.zalbenia.griddownloader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Random;

/** Media files the tests play: MP4 boxes with a chunk index, and an SMI subtitle. */
public class Media {
    /**
     * Two cues start at 0 ms and 5000 ms; the second holds a <br>, which the player tests expect
     * to be shown as a line break.
     */
    static final String SMI_TEXT = "<SAMI><BODY>\n<SYNC Start=0><P Class=KRCC>첫 번째 자막\n"
            + "<SYNC Start=5000><P Class=KRCC>두 번째<br>자막\n</BODY></SAMI>\n";

    /**
     * The size covers the 8-byte header plus every part and is written first as a big-endian int,
     * followed by the 4-letter type.
     */
    static byte[] box(String type, byte[]... parts) {
        int size = 8;
        for (byte[] p : parts) size += p.length;
        ByteBuffer b = ByteBuffer.allocate(size).putInt(size).put(type.getBytes(StandardCharsets.US_ASCII));
        for (byte[] p : parts) b.put(p);
        return b.array();
    }

    /**
     * ftyp, then moov (trak/mdia/minf/stbl/stco with one offset per chunk) and mdat of random
     * bytes, moov first or last.
     */
    static byte[] mp4(int size, int chunks, boolean moovFirst) {
        byte[] ftyp = box("ftyp", "isom\0\0\0\0isommp41".getBytes(StandardCharsets.US_ASCII));
        // Five 8-byte box headers (moov, trak, mdia, minf, stbl), stco's 8-byte header plus 4
        // bytes of version/flags and 4 of count, then one 4-byte offset per chunk; 100 chunks give
        // 456.
        int moovSize = 8 * 5 + 16 + 4 * chunks;
        // With moov last, mdat follows ftyp directly at 24.
        int mdatOffset = ftyp.length + (moovFirst ? moovSize : 0);
        // mdat takes every remaining byte, so the result is exactly size long; size must exceed
        // ftyp, moov and the 8-byte mdat header together, or the array sizes below go negative.
        int mdatSize = size - ftyp.length - moovSize;
        ByteBuffer stco = ByteBuffer.allocate(8 + 4 * chunks).putInt(0).putInt(chunks);
        // Chunks are spread evenly over the mdat payload, starting after its header; the product
        // (mdatSize - 8) * i is computed in long so it cannot overflow int for large files.
        for (int i = 0; i < chunks; i++) stco.putInt(mdatOffset + 8 + (int) ((long) (mdatSize - 8) * i / chunks));
        byte[] moov = box("moov", box("trak", box("mdia", box("minf", box("stbl", box("stco", stco.array()))))));
        byte[] data = new byte[mdatSize - 8];
        // Seeded by size, so the same call always yields the same bytes.
        new Random(size).nextBytes(data);
        byte[] mdat = box("mdat", data);
        return ByteBuffer.allocate(size).put(ftyp).put(moovFirst ? moov : mdat).put(moovFirst ? mdat : moov).array();
    }

    /**
     * Creates missing parent folders, overwrites any existing content, and returns f so calls can
     * be chained.
     */
    static File write(File f, byte[] bytes) throws IOException {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(bytes);
        }
        return f;
    }

    static File smi(File f) throws IOException {
        // The subtitle is encoded as EUC-KR, so tests that read the saved copy as UTF-8 and
        // compare it with SMI_TEXT expect it to have been converted.
        return write(f, SMI_TEXT.getBytes(Charset.forName("EUC-KR")));
    }

    /**
     * A little-endian RIFF chunk: the 4-letter id, then a size counting only the payload and not
     * the 8 header bytes; no pad byte is added for odd sizes.
     */
    static byte[] riff(String id, byte[]... parts) {
        int size = 0;
        for (byte[] p : parts) size += p.length;
        ByteBuffer b = ByteBuffer.allocate(8 + size).order(ByteOrder.LITTLE_ENDIAN);
        b.put(id.getBytes(StandardCharsets.US_ASCII)).putInt(size);
        for (byte[] p : parts) b.put(p);
        return b.array();
    }

    static byte[] tag(String t) {
        return t.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * RIFF AVI: LIST hdrl, LIST movi of video ("00dc") and audio ("01wb") chunks of random bytes,
     * then idx1 with offsets from the 'movi' tag, when withIndex.
     */
    static byte[] avi(int chunks, int chunkSize, boolean withIndex) {
        byte[] hdrl = riff("LIST", tag("hdrl"), riff("avih", new byte[56]));
        // The movi payload starts with its 4-byte tag, then alternates video and audio chunks,
        // each 8 header bytes plus chunkSize.
        ByteBuffer movi = ByteBuffer.allocate(4 + chunks * 2 * (8 + chunkSize)).order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer idx = ByteBuffer.allocate(chunks * 2 * 16).order(ByteOrder.LITTLE_ENDIAN);
        movi.put(tag("movi"));
        Random r = new Random(chunks);
        for (int i = 0; i < chunks * 2; i++) {
            String id = i % 2 == 0 ? "00dc" : "01wb";
            // Each 16-byte idx1 entry holds the id, flags 0x10, the chunk header's offset counted
            // from the start of the 'movi' tag (4 for the first chunk), and the payload size.
            idx.put(tag(id)).putInt(0x10).putInt(movi.position()).putInt(chunkSize);
            byte[] data = new byte[chunkSize];
            r.nextBytes(data);
            movi.put(riff(id, data));
        }
        byte[] moviList = riff("LIST", movi.array());
        // The 12-byte RIFF header plus hdrl's 76 bytes put the movi LIST at 88 and its first chunk
        // at 100.
        return withIndex ? riff("RIFF", tag("AVI "), hdrl, moviList, riff("idx1", idx.array()))
                : riff("RIFF", tag("AVI "), hdrl, moviList);
    }

    /** An EBML element with an 8-byte size. */
    static byte[] ebml(long id, byte[]... parts) {
        int size = 0;
        for (byte[] p : parts) size += p.length;
        // The id is written in as few big-endian bytes as its value needs, from 1 to 4.
        int idLen = id > 0xFFFFFF ? 4 : id > 0xFFFF ? 3 : id > 0xFF ? 2 : 1;
        ByteBuffer b = ByteBuffer.allocate(idLen + 8 + size);
        for (int i = idLen - 1; i >= 0; i--) b.put((byte) (id >> (8 * i)));
        // putLong writes the size as 8 big-endian bytes, then the top byte is overwritten with 1,
        // the EBML marker for an 8-byte length, which leaves 7 bytes for the value.
        b.putLong(size).put(idLen, (byte) 1);
        for (byte[] p : parts) b.put(p);
        return b.array();
    }

    /**
     * Always 8 big-endian bytes, so an element holding it keeps a fixed length whatever the value.
     */
    static byte[] uint(long v) {
        return ByteBuffer.allocate(8).putLong(v).array();
    }

    /**
     * EBML header, then a Segment: SeekHead naming the Cues, Info, Clusters of random bytes, and
     * the Cues with each cluster's position at the end.
     */
    static byte[] mkv(int clusters, int clusterSize) {
        byte[] header = ebml(0x1A45DFA3L, ebml(0x4282, tag("matroska")));
        byte[] info = ebml(0x1549A966L, ebml(0x2AD7B1, uint(1_000_000)));
        // Measured on a SeekHead holding zeros; because uint is always 8 bytes, the real one built
        // later has the same 58 bytes, so positions computed now stay correct.
        int seekHeadSize = ebml(0x114D9B74L, ebml(0x4DBB, ebml(0x53AB, uint(0)), ebml(0x53AC, uint(0)))).length;
        ByteArrayOutputStream body = new ByteArrayOutputStream(), cues = new ByteArrayOutputStream();
        Random r = new Random(clusters);
        for (int i = 0; i < clusters; i++) {
            // Positions count from the first byte after the Segment header: the first cluster is
            // at 58 + 31 = 89, and each next one is 38 + clusterSize bytes further.
            long pos = seekHeadSize + info.length + body.size();
            byte[] data = new byte[clusterSize];
            r.nextBytes(data);
            body.writeBytes(ebml(0x1F43B675L, ebml(0xE7, uint(i * 1000L)), ebml(0xA3, data)));
            cues.writeBytes(ebml(0xBB, ebml(0xB3, uint(i * 1000L)), ebml(0xB7, ebml(0xF7, uint(1)), ebml(0xF1, uint(pos)))));
        }
        // The cues element follows the last cluster, and the SeekHead below points to this
        // position.
        long cuesPos = seekHeadSize + info.length + body.size();
        byte[] seekHead = ebml(0x114D9B74L, ebml(0x4DBB, ebml(0x53AB, uint(0x1C53BB6BL)), ebml(0x53AC, uint(cuesPos))));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(header);
        // The Segment wraps SeekHead, Info, the clusters and the cues in that order, after the
        // 30-byte EBML header.
        out.writeBytes(ebml(0x18538067L, seekHead, info, body.toByteArray(), ebml(0x1C53BB6BL, cues.toByteArray())));
        return out.toByteArray();
    }
}
