/*
 * Walks the top-level boxes of an MP4 file to find byte ranges that must be fetched, reads chunk
 * offsets from them, and maps playback positions to byte offsets. parseAll starts after the first
 * box, records each box by name and adds a need part for each moov body, or for the bytes after
 * mdat when no moov is seen. loadIndexData then fills chunkOffsets from the first stco or co64 in
 * those parts. getOffsetWithPos returns -1 without chunk offsets, while getCurrentPos then falls
 * back to a linear share of the play-data range.
 */
package com.zalbenia.griddownloader

import java.io.IOException

class MP4Parser(path: String) : MyFileParser() {
    private var fileTypeBoxSize = 0L
    private val chunkOffsets = mutableListOf<Long>()
    private val boxInfos = mutableMapOf<String, BoxInfo>()
    private val videoTrackInfos = mutableMapOf<String, BoxInfo>()
    /**
     * parseAll only appends here; loadIndexData parses the entries marked as index parts.
     */
    var needPartList : MutableList<MustNeedPart> = mutableListOf()

    init {
        setPath(path)
    }

    override fun getNeedPartListCount(): Int {
        return needPartList.size
    }

    override fun getNeedPartPosition(idx: Int): Long {
        return needPartList[idx].position
    }

    override fun getNeedPartLength(idx: Int): Long {
        return needPartList[idx].length
    }

    override fun parseAll(file_size: Long) {
        openFile()

        //box構成の読み込み
        fileTypeBoxSize = getFileTypeBoxSize()
        // The walk begins at the size of the first box, e.g. a 32-byte first box puts the next
        // header at offset 32.
        var offset = fileTypeBoxSize
        var boxInfo = parseBoxInfo(offset)
        setBoxInfo(boxInfo, boxInfos)
        if(boxInfo?.name == "moov") {
            // The position is the file pointer after the box header, so this range starts at the
            // moov body and not at its size field, and ends where the box ends.
            needPartList.add(MustNeedPart(getFp()?.filePointer!!, boxInfo!!.offset + boxInfo.size - getFp()?.filePointer!!, true, 0L))
        }
        // Ends when parseBoxInfo returns null after an IOException, for example on reading past
        // the file end.
        while (boxInfo != null) {
            offset += boxInfo.size
            boxInfo = parseBoxInfo(offset)
            setBoxInfo(boxInfo, boxInfos)
            if(boxInfo?.name == "moov") {
                needPartList.add(MustNeedPart(getFp()?.filePointer!!, boxInfo!!.offset + boxInfo.size - getFp()?.filePointer!!, true, 0L))
            }
            // A size of 0 would leave offset unchanged and read the same box again, so the walk
            // stops there.
            if (boxInfo != null && boxInfo.size == 0L) {
                break
            }
        }

        closeFile()

        // With no moov before or after mdat, the bytes after mdat are requested, from
        // getEndSideOffset to the end of the file.
        if(needPartList.size == 0 && getMdatBoxOffset() > 0) {
            // E.g. mdat at 40 with size 1000000 in a 1200000-byte file asks for 199960 bytes from
            // 1000040.
            needPartList.add(MustNeedPart(getEndSideOffset(), file_size - getEndSideOffset(), false, 0L))
        }
    }

    override fun loadIndexData() {
        chunkOffsets.clear()
        openFile()
        try {
            val size = needPartList.size
            for(i in 0..size-1) {
                if(needPartList[i].isIndexPart) {
                    getFp()?.seek(needPartList[i].position)
                    parseMoov(needPartList[i].position + needPartList[i].length)
                }
            }
        } finally {
            closeFile()
        }
    }

    /**
     * Reads child box headers from the current file pointer up to end_pos; offset tracks the file
     * pointer at each header.
     */
    private fun parseMoov(end_pos: Long) {
        var offset = getFp()?.filePointer!!

        do {
            val size = readH2LUInt().toLong() and 0xffffffffL
            val type = getTagName4Bytes()
            if (size == 0L) {
                return  // 安全策: 無限ループ防止
            }

            if (type == "trak" || type == "mdia" || type == "minf" || type == "stbl") {
                // コンテナ系Boxはヘッダ分だけ進めて中身を探索
                offset += 8
            } else {
                // Only the first non-empty stco or co64 fills chunkOffsets, so later tracks are
                // skipped.
                if (type == "stco" && chunkOffsets.size == 0) {
                    readH2LUInt()// version + flags
                    // The count is capped by what the box can hold after 16 bytes of header,
                    // version, flags and count, e.g. size 56 allows at most 10 four-byte entries,
                    // or 5 eight-byte ones for co64.
                    val entryCount = readH2LUInt().toLong().coerceAtMost((size - 16) / 4).toInt()

                    for (i in 0 until entryCount) {
                        val chunkOffset = readH2LUInt().toLong() and 0xffffffffL
                        chunkOffsets.add(chunkOffset)
                    }
                } else if (type == "co64" && chunkOffsets.size == 0) {
                    readH2LUInt()// version + flags
                    val entryCount = readH2LUInt().toLong().coerceAtMost((size - 16) / 8).toInt()

                    for (i in 0 until entryCount) {
                        val chunkOffset = readH2LLong().toLong()
                        chunkOffsets.add(chunkOffset)
                    }
                }

                offset += size
                getFp()?.seek(offset)
            }

        } while (offset < end_pos)

    }


    /**
     * Records each box from startOffset in videoTrackInfos, stepping by box size, until a box
     * named until or one of size 0 has been recorded.
     */
    private fun parseTrackUntil(startOffset: Long, until: String) {
        var offset = startOffset
        do {
            val boxInfo = parseBoxInfo(offset)
            setBoxInfo(boxInfo, videoTrackInfos)
            offset += boxInfo?.size!!
        } while (boxInfo?.name != until && boxInfo.size > 0)
    }


    /**
     * Reads one version byte and three flag bytes, then appends offsets until chunkOffsets holds
     * count entries in total; the do-while appends at least one.
     */
    private fun parseStco(offset: Long) {
        getFp()?.read(ByteArray(1), 0, 1) //version
        getFp()?.read(ByteArray(3), 0, 3) //flags
        var count = getFp()?.readInt()

        do {
            val sampleOffset = readH2LUInt().toLong() and 0xffffffffL
            chunkOffsets.add(sampleOffset)
        } while(chunkOffsets.size < count!!)
    }

    fun getChunkOffsets() : List<Long> {
        return chunkOffsets.toList()
    }

    private fun setBoxInfo(boxinfo: BoxInfo?, map: MutableMap<String, BoxInfo>) {
        if(boxinfo == null) {
            return
        }

        map.put(boxinfo.name, boxinfo)
    }

    /**
     * Reads one header at offset: a 32-bit size and a 4-byte name, plus the 64-bit size after the
     * name when the size field is 1, as in MP4 large boxes. Returns null on IOException.
     */
    private fun parseBoxInfo(offset: Long): BoxInfo? {
        var size: Long
        var name: String
        try {

            getFp()?.seek(offset)
            size = readH2LUInt().toLong() and 0xffffffffL
            if (size == 1L) {
                name = getTagName4Bytes()
                size = getFp()?.readLong()!!
            } else {
                name = getTagName4Bytes()
            }
            return BoxInfo(name, size, offset)
        } catch (e: IOException) {
        }

        return null
    }

    fun getFileType(): String? {
        openFile()
        getFp()?.seek(8)
        return getTagName4Bytes() // major brand (4byte)
    }

    fun getFileTypeBoxSize(): Long {
        openFile()
        getFp()?.seek(0)
        return readH2LUInt().toLong() and 0xffffffffL // 先頭4byteのBoxサイズ

    }

    override fun getMoovBoxOffset(): Long {
        val moov = boxInfos["moov"]
        if(moov != null) {
            return moov.offset
        }
        return -1
    }

    override fun getMoovBoxSize(): Long {
        val moov = boxInfos["moov"]
        if(moov != null) {
            return moov.size
        }
        return -1
    }

    override fun getMdatBoxOffset(): Long {
        val mdat = boxInfos["mdat"]
        if(mdat != null) {
            return mdat.offset
        }
        return -1
    }

    override fun getMdatBoxSize(): Long {
        val mdat = boxInfos["mdat"]
        if(mdat != null) {
            return mdat.size
        }
        return -1
    }

    override fun getEndSideOffset(): Long {
        // Without mdat both getters give -1, so the sum -2 is clamped to 0.
        val ofs = getMdatBoxOffset() + getMdatBoxSize()
        return if(ofs < 0) 0 else ofs
    }

    override fun getPlayDataOffset(): Long {
        val mdatOfs = getMdatBoxOffset()
        // Without mdat, play data starts right after moov, e.g. moov at 32 with size 5000 gives
        // 5032.
        return if(mdatOfs < 0) {
            getMoovBoxOffset() + getMoovBoxSize()
        } else {
            mdatOfs
        }
    }

    override fun getPlayDataSize(file_size: Long): Long {
        val mdatSize = getMdatBoxSize()
        return if(mdatSize < 0) {
            file_size - getPlayDataOffset()
        } else {
            mdatSize
        }
    }

    /**
     * Scales pos by the chunk count, steps five chunks back, then goes 256000 bytes before that
     * chunk, never before the play-data offset. E.g. 200 chunks and pos 0.5 give index 100, then
     * 95; a chunk at 3000000 gives 2744000.
     */
    override fun getOffsetWithPos(curTime: Long, pos: Float, file_size: Long): Long {
        if(0 >= chunkOffsets.size) {
            return -1L
        } else {
            var index =
                Math.floor((chunkOffsets.size * pos).toDouble()).toInt()
            if (index >= chunkOffsets.size) {
                index = chunkOffsets.size - 1
            }
            index -= 5
            if (index < 0) {
                index = 0
            } else if (index > chunkOffsets.size) {
                index = chunkOffsets.size - 1
            }

            val target = chunkOffsets[index] - 1000 * 256
            if (target < getPlayDataOffset()) {
                return getPlayDataOffset()
            } else {
                return target
            }
        }
    }

    override fun getCurrentPos(pos: Long, totbuf: Long, file_size: Long): Long {
        if(pos == 0L || totbuf == 0L) {
            return getPlayDataOffset()
        } else if(0 < chunkOffsets.size) {
            // Picks the chunk two past the buffered share, e.g. 200 chunks with pos 300 of totbuf
            // 1000 give 60 + 2 = 62, clamped to the last chunk.
            var i = ((chunkOffsets.size * pos) / totbuf).toInt() + 2
            if (i >= chunkOffsets.size) {
                i = chunkOffsets.size - 1
            }

            return chunkOffsets[i]
        } else {
            // Without chunk offsets the share is linear with integer division, e.g. offset 5032,
            // size 94968, pos 1 of 4 gives 28774.
            val target = getPlayDataOffset() + ((getPlayDataSize(file_size) * pos) / totbuf)
            if(target < 0) {
                return 0
            } else {
                return target
            }
        }
    }

    /**
     * Holds a box's name, its total size including the header, and the file offset where the
     * header starts.
     */
    class BoxInfo(name: String, size: Long, offset: Long) {
        var name: String = ""
        var size: Long = 0L
        var offset: Long = 0L

        init {
            this.name = name
            this.size = size
            this.offset = offset
        }
    }
}
