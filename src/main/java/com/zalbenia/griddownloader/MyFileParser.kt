package com.zalbenia.griddownloader

import java.io.RandomAccessFile
import java.nio.charset.Charset

/**
 * Base for container parsers that read fields straight from an open RandomAccessFile; subclasses
 * set path, call openFile, then parseAll, and own the file handle until closeFile.
 */
abstract class MyFileParser {
    private var path: String? = null
    private var fp: RandomAccessFile? = null

    fun setPath(path: String?) { this.path = path }
    fun getPath(): String? = path
    fun getFp(): RandomAccessFile? = fp

    /**
     * Opens read-only and does nothing if a handle is already open, so calling it twice keeps the
     * current file position.
     */
    fun openFile() {
        if (fp == null)
            fp = RandomAccessFile(path, "r")
    }

    fun closeFile() {
        fp?.close()
        fp = null
    }

    /**
     * Masking each byte with 0xFF stops sign extension, so a byte of -1 gives 0xFF; for bytes 0x12
     * 0x34 this returns 0x1234.
     */
    fun ByteArray.getH2LUShortAt(idx: Int): UShort =
        (this[idx + 0].toUInt().and(0xFFu).shl(8) or
                this[idx + 1].toUInt().and(0xFFu)).toUShort()             // 최상위 바이트 부터 빅 엔디안 정수 b0 << 8 | b1 (H -> L)

    /**
     * Same as getH2LUShortAt with the byte order swapped: bytes 0x12 0x34 give 0x3412.
     */
    fun ByteArray.getL2HUShortAt(idx: Int): UShort =
        (this[idx + 1].toUInt().and(0xFFu).shl(8) or
                this[idx + 0].toUInt().and(0xFFu)).toUShort()             // 최하위 바이트 부터 리틀 엔디안 정수 b1 << 8 | b0 (L -> H)

    fun ByteArray.getH2LUIntAt(idx: Int): UInt =
        ((this[idx    ].toUInt() and 0xFFu) shl 24) or
                (((this[idx + 1].toUInt() and 0xFFu) shl 16)) or
                (((this[idx + 2].toUInt() and 0xFFu) shl 8)) or
                (this[idx + 3].toUInt() and 0xFFu)                    // 최상위 바이트 부터 빅 엔디안 정수 b0 << 24 | b1 << 16 | b2 << 8 | b3 (H -> L)

    fun ByteArray.getL2HUIntAt(idx: Int): UInt =
        ((this[idx + 3].toUInt() and 0xFFu) shl 24) or
                (((this[idx + 2].toUInt() and 0xFFu) shl 16)) or
                (((this[idx + 1].toUInt() and 0xFFu) shl 8)) or
                (this[idx].toUInt() and 0xFFu)                    // 최하위 바이트 부터 리틀 엔디안 정수 b3 << 24 | b2 << 16 | b1 << 8 | b0 (L -> H)

    /**
     * Eight bytes, most significant first; bytes 00 00 00 00 00 00 01 00 give 256.
     */
    fun ByteArray.getH2LLongAt(idx: Int): ULong =
        ((this[idx    ].toULong() and 0xFFu) shl 56) or
                ((this[idx + 1].toULong() and 0xFFu) shl 48) or
                ((this[idx + 2].toULong() and 0xFFu) shl 40) or
                ((this[idx + 3].toULong() and 0xFFu) shl 32) or
                ((this[idx + 4].toULong() and 0xFFu) shl 24) or
                ((this[idx + 5].toULong() and 0xFFu) shl 16) or
                ((this[idx + 6].toULong() and 0xFFu) shl 8) or
                (this[idx + 7].toULong() and 0xFFu)

    fun ByteArray.getL2HLongAt(idx: Int): ULong =
        ((this[idx + 7].toULong() and 0xFFu) shl 56) or
                ((this[idx + 6].toULong() and 0xFFu) shl 48) or
                ((this[idx + 5].toULong() and 0xFFu) shl 40) or
                ((this[idx + 4].toULong() and 0xFFu) shl 32) or
                ((this[idx + 3].toULong() and 0xFFu) shl 24) or
                ((this[idx + 2].toULong() and 0xFFu) shl 16) or
                ((this[idx + 1].toULong() and 0xFFu) shl 8) or
                (this[idx + 0].toULong() and 0xFFu)

    /**
     * The return value of read is ignored, so at end of file or with no open file the zero-filled
     * buffer yields 0 rather than an error.
     */
    fun readByte2Int(): UInt {
        val bytes = ByteArray(1)
        fp?.read(bytes, 0, 1)
        return bytes[0].toUInt() and 0xFFu
    }

    fun readByte2Long(): ULong {
        val bytes = ByteArray(1)
        fp?.read(bytes, 0, 1)
        return bytes[0].toULong() and 0xFFu
    }

    /**
     * A short read leaves the missing bytes at zero, so the value comes out as if those bytes were
     * 0x00.
     */
    fun readH2LUShort(): UShort {
        val bytes = ByteArray(2)
        fp?.read(bytes, 0, 2)
        return bytes.getH2LUShortAt(0)
    }

    fun readL2HUShort(): UShort {
        val bytes = ByteArray(2)
        fp?.read(bytes, 0, 2)
        return bytes.getL2HUShortAt(0)
    }

    fun readH2LUInt(): UInt {
        val bytes = ByteArray(4)
        fp?.read(bytes, 0, 4)
        return bytes.getH2LUIntAt(0)
    }

    fun readL2HUInt(): UInt {
        val bytes = ByteArray(4)
        fp?.read(bytes, 0, 4)
        return bytes.getL2HUIntAt(0)
    }

    fun readH2LLong(): ULong {
        val bytes = ByteArray(8)
        fp?.read(bytes, 0, 8)
        return bytes.getH2LLongAt(0)
    }

    fun readL2HLong(): ULong {
        val bytes = ByteArray(8)
        fp?.read(bytes, 0, 8)
        return bytes.getL2HLongAt(0)
    }

    /**
     * Reads a four-character box tag such as a chunk name; bytes that are not valid UTF-8 become
     * replacement characters instead of throwing.
     */
    fun getTagName4Bytes(): String {
        val bytes = ByteArray(4)
        fp?.read(bytes, 0, 4)
        return String(bytes, Charset.forName("UTF-8"))
    }

    /**
     * len must not be negative or ByteArray throws; fewer than len bytes may be filled, with the
     * rest left as zero.
     */
    fun readBytes(len: Int): ByteArray {
        val bytes = ByteArray(len)
        fp?.read(bytes, 0, len)
        return bytes
    }

    // read meta data and make index data
    abstract fun parseAll(file_size: Long)

    abstract fun getMdatBoxSize(): Long

    abstract fun getMdatBoxOffset(): Long

    abstract fun getMoovBoxSize(): Long

    abstract fun getMoovBoxOffset(): Long

    // read index data
    abstract fun loadIndexData()

    // return play data size
    abstract fun getPlayDataSize(file_size: Long): Long

    // return play data offset
    abstract fun getPlayDataOffset() : Long

    // return ending side offset data
    abstract fun getEndSideOffset(): Long

    // return current play position
    abstract fun getCurrentPos(pos: Long, totbuf: Long, file_size: Long): Long

    // return current play offset with current time and current postion of seek_bar
    abstract fun getOffsetWithPos(curTime: Long, pos: Float, file_size: Long): Long

    // return count of need part download
    abstract fun getNeedPartListCount(): Int

    // return position value for need part
    abstract fun getNeedPartPosition(idx: Int): Long

    // return length value for need part
    abstract fun getNeedPartLength(idx: Int): Long
}
