/*
 * Pairs one MovieDownloader2 with the byte range it covers; end is start plus size (start 100,
 * size 50 gives end 150). createDownloader must run before setDownPosition, which moves both the
 * range and the downloader.
 */
package com.zalbenia.griddownloader;

/**
 * 다운로드 스레드 별로 담당하는 페이지 정보
 */
class DownloaderInfo
{
    MovieDownloader2 downloader = null;
    long start = 0;
    long end = 0;
    long byte_per_sec = 1;
    long error_time = 0;

    void createDownloader(MovieDownloader2.ServerType type, MovieDownloader2.Mode mode, String ip, int port, long start, long size)
    {
        downloader = new MovieDownloader2(type, mode, ip, port, start, size);
        this.start = start;
        this.end = start + size;
    }

    void setDownPosition(long start, long size)
    {
        this.start = start;
        end = start + size;
        downloader.setDownPosition(start, size);
    }
}
