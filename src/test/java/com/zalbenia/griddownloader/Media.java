package com.zalbenia.griddownloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Random;

/** Media files the tests play: MP4 boxes with a chunk index, and an SMI subtitle. */
public class Media {
    static final String SMI_TEXT = "<SAMI><BODY>\n<SYNC Start=0><P Class=KRCC>첫 번째 자막\n"
            + "<SYNC Start=5000><P Class=KRCC>두 번째<br>자막\n</BODY></SAMI>\n";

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
        int moovSize = 8 * 5 + 16 + 4 * chunks;
        int mdatOffset = ftyp.length + (moovFirst ? moovSize : 0);
        int mdatSize = size - ftyp.length - moovSize;
        ByteBuffer stco = ByteBuffer.allocate(8 + 4 * chunks).putInt(0).putInt(chunks);
        for (int i = 0; i < chunks; i++) stco.putInt(mdatOffset + 8 + (int) ((long) (mdatSize - 8) * i / chunks));
        byte[] moov = box("moov", box("trak", box("mdia", box("minf", box("stbl", box("stco", stco.array()))))));
        byte[] data = new byte[mdatSize - 8];
        new Random(size).nextBytes(data);
        byte[] mdat = box("mdat", data);
        return ByteBuffer.allocate(size).put(ftyp).put(moovFirst ? moov : mdat).put(moovFirst ? mdat : moov).array();
    }

    static File write(File f, byte[] bytes) throws IOException {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(bytes);
        }
        return f;
    }

    static File smi(File f) throws IOException {
        return write(f, SMI_TEXT.getBytes(Charset.forName("EUC-KR")));
    }
}
