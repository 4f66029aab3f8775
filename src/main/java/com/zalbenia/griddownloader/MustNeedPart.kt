package com.zalbenia.griddownloader

/**
 * A byte range of the file that the parser needs before playback: position and length in the
 * file, whether it holds index data that loadIndexData reads, and the bytes already fetched.
 */
class MustNeedPart(val position: Long, val length: Long, val isIndexPart: Boolean, val downSize: Long)
