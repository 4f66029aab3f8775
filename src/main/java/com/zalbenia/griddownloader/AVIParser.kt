/*
 * Serves the AVI case of MyFileParser by passing each request to GridRecver, which it reaches
 * statically. parseAll resets GridRecver, has it parse the header at this path, then copies the
 * moov and mdat offset and size into the fields that the box getters return. Need parts, index
 * loading and position mapping are read from GridRecver on every call.
 */
package com.zalbenia.griddownloader

class AVIParser(path: String) : MyFileParser() {
    /**
     * Until parseAll runs, both offsets hold -1 and both sizes hold 0.
     */
    var moovOffset: Long = -1L
    var moovSize = 0L
    var mdatOffset: Long = -1L
    var mdatSize = 0L

    init {
        setPath(path)
    }

    override fun getNeedPartListCount(): Int = GridRecver.getNeedPartCount()
    override fun getNeedPartPosition(idx: Int): Long = GridRecver.getNeedPartPosition(idx)
    override fun getNeedPartLength(idx: Int): Long = GridRecver.getNeedPartLength(idx)
    override fun parseAll(file_size: Long) {
        // Earlier GridRecver results are cleared first, so the getters below read values for this
        // path only.
        GridRecver.clearAll()
        GridRecver.parseAVIHeader(getPath(), file_size)

        moovOffset = GridRecver.getMoovOffset()
        moovSize = GridRecver.getMoovSize()

        mdatOffset = GridRecver.getMdatOffset()
        mdatSize = GridRecver.getMdatSize()
    }

    override fun loadIndexData() {
        GridRecver.checkAVIData(getPath())
    }

    override fun getMoovBoxOffset(): Long {
        return moovOffset
    }

    override fun getMoovBoxSize(): Long {
        return moovSize
    }

    override fun getMdatBoxOffset(): Long {
        return mdatOffset
    }

    override fun getMdatBoxSize(): Long {
        return mdatSize
    }

    override fun getEndSideOffset(): Long {
        // With the fields still at their defaults this gives -1 + 0 = -1.
        return mdatOffset + mdatSize
    }

    override fun getPlayDataOffset(): Long {
        return mdatOffset
    }

    override fun getPlayDataSize(file_size: Long): Long {
        // A size of zero or less falls back to the whole file, e.g. 0 with file_size 8000000 gives
        // 8000000.
        return if (mdatSize <= 0L) file_size else mdatSize
    }

    override fun getOffsetWithPos(curTime: Long, pos: Float, file_size: Long): Long {
        return GridRecver.getOffsetAVI(curTime, pos, file_size)
    }

    override fun getCurrentPos(pos: Long, totbuf: Long, file_size: Long): Long {
        return GridRecver.getCurrentAVI(pos, totbuf, file_size)
    }
}
