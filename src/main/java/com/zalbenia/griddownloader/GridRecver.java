/*
 * Declares static native methods whose bodies live in the nativelib shared library, so the Java
 * side fixes only their names and signatures, which must match what the library exports. The
 * static initializer loads the library once, when the class is first used; if the library is
 * missing, that first use fails with UnsatisfiedLinkError.
 */
package com.zalbenia.griddownloader;

public class GridRecver
{
    static
    {
        System.loadLibrary("nativelib");
    }
    static public native long parseMKVHeader(String file_path, long size);
    static public native long parseAVIHeader(String file_path, long size);
    static public native int checkMKVData(String file_path);
    static public native int checkAVIData(String file_path);
    static public native long getMoovOffset();
    static public native long getMoovSize();
    static public native long getMdatOffset();
    static public native long getMdatSize();
    static public native long getCurrentMKV(long list_position, long file_size, long call_position);
    static public native long getCurrentAVI(long list_position, long file_size, long call_position);
    static public native long getOffsetMKV(long list_position, float play_nsec, long file_size);
    static public native long getOffsetAVI(long list_position, float play_nsec, long file_size);
    static public native int getNeedPartCount();
    static public native long getNeedPartPosition(int n);
    static public native long getNeedPartLength(int n);
    static public native int clearAll();
    static public native int RecvData(byte[] data, int size, String ip, int port, String part_file_name, long part_position, long file_size);
}
