/*
 * Byte range from start to end; only the two-argument constructor sets size, as end minus start
 * (10 to 40 gives 30).
 */
package com.zalbenia.griddownloader;

/**
 * 파일의 일부 슬라이스 정보를 나타낸다.
 */
class FileSlice
{
    FileSlice()
    {
        start = 0;
        end = 0;
        size = 0;
    }
    FileSlice(long start, long end)
    {
        this.start = start;
        this.end = end;
        size = end - start;
    }

    long start = 0;
    long end = 0;
    long size = 0;
}
