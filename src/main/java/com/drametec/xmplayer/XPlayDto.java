/*
 * Holds the data for one remote stream: the file name, hash and size, the IDC streaming server's
 * address and file path, and the SMI server's address and path. The fields match the file_name,
 * web_hash, file_size and idc_* values that Main2Activity reads from the play-info reply, with
 * ports held as int. All values are set once in the constructor and read through getters, and
 * getTitle returns the file name.
 */
package com.drametec.xmplayer;

import java.io.Serializable;

public class XPlayDto implements Serializable {
    private String name; //파일명
    private String fhash; //파일 해쉬코드
    private long fsize; //파일 용량
    private String server_ip; //IDC 스트리밍 서버 IP
    private int server_port; //IDC 스트리밍 서버 포트
    private String fpath; //IDC 파일경로
    private String sip; //SMI 서버 ip
    private int sport; //SMI 서버 포트
    private String spath; //SMI 파일 경로

    public XPlayDto(String name, String fhash, long fsize, String server_ip, int server_port, String fpath, String sip, int sport, String spath) {
        this.name = name;
        this.fhash = fhash;
        this.fsize = fsize;
        this.server_ip = server_ip;
        this.server_port = server_port;
        this.fpath = fpath;
        this.sip = sip;
        this.sport = sport;
        this.spath = spath;
    }

    public String getTitle() {
        return name;
    }

    public String getFileHash() {
        return fhash;
    }

    public long getFileSize() {
        return fsize;
    }

    public String getServerIp(){
        return server_ip;
    }

    public int getServerPort(){
        return server_port;
    }

    public String getFilePath(){
        return fpath;
    }

    public String getSmiIp() {
        return sip;
    }

    public int getSmiPort(){
        return sport;
    }

    public String getSmiPath(){
        return spath;
    }

    public String getSummary(){
        String summary = "";
        return summary;
    }


}
