package com.zalbenia.griddownloader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

class SearchMemberThread extends Thread {
	final String SEARCH_SERVER = "search.example";
	final int SEARCH_SERVER_PORT = 63100;

	ArrayList<Address> addrs = new ArrayList<Address>(); 
	String file_hash = "";
	String grid_hash = "";
	long file_size = 0; 
	String site_code = "sample-0000-0000";
	Random rand;

	SearchMemberThread(String siteCode, String file_hash, long file_size) {
		this.site_code =  siteCode;
		this.file_hash = file_hash;
		this.file_size = file_size;
		rand = new Random();
		rand.setSeed(System.currentTimeMillis());
	}

	@Override
	public void run() {
        // Holding the monitor lets notify() wake a thread waiting on this object. Every exit path
        // reaches a notify().
        synchronized(this) {
        	Socket sock = null;
        	try {
        		// 검색 서버 포트 8개 중 하나를 임의로 선택
	        	int port = rand.nextInt(8);
				InetSocketAddress socketAddr = new InetSocketAddress(SEARCH_SERVER, (port + SEARCH_SERVER_PORT));
				sock = new Socket();
	    		// Both connect and read give up after 3 seconds.
	    		sock.setSoTimeout(3000);
	    		sock.connect(socketAddr , 3000);
	    		
	    		byte[] onlyData = PacketFactory.searchMemberListPacket(site_code, file_hash, file_size);
				byte[] buf =  PacketFactory.pack(PacketFactory.DTS_PEER_HASH_SEARCH_PLAINTEXT, onlyData, onlyData.length);
				
	   			BufferedOutputStream dos = new BufferedOutputStream(sock.getOutputStream());
				dos.write(buf, 0, buf.length);
				dos.flush();
				
				BufferedInputStream dis = new BufferedInputStream(sock.getInputStream());
        		int read_cnt = 0;
				byte[] body = new byte[1024*101];
				Arrays.fill(body, (byte) 0);
				
				// The answer may come in more than one segment, so reading goes on until the
				// packet's total length, from bytes 4 to 8 of its header, is in.
				int n;
				while((n = dis.read(body, read_cnt, body.length - read_cnt)) > 0) {
					read_cnt += n;
					if(read_cnt >= 8 && read_cnt >= PacketFactory.byteArrayToInt(Arrays.copyOfRange(body, 4, 8), 0)) break;
				}
				sock.close();
				
				// Drops the 12-byte response header. If less than that was read this throws, and the
				// catch below still leads to notify().
				body = Arrays.copyOfRange(body, PacketFactory.HEADER_SIZE, read_cnt);
				// 사이트 코드와 파일 해시 뒤에 그리드 해시가 위치
				grid_hash = new String(Arrays.copyOfRange(body, PacketFactory.SITE_CODE_LEN+PacketFactory.SITE_HASH_SIZE_EX, PacketFactory.SITE_CODE_LEN+PacketFactory.SITE_HASH_SIZE_EX+PacketFactory.GRID_HASH_SIZE_EX), Charset.forName("UTF-8"));
				// The fixed 236-byte part plus the 5 trailing bytes must be present before any
				// member list. Otherwise addrs stays empty.
				if(body.length - 5 < 236) {
					notify();
					return;
				}

				// "ip|port|ip|port..." 형태의 멤버 목록
				byte[] buff = Arrays.copyOfRange(body, 236, (body.length-5));
				String[] tokens = MyUtil.split(new String(buff, Charset.forName("UTF-8")), "|");
				Address addr = null;
				int idx = 0;
				// Tokens pair up as ip then port. A final ip with no port is dropped. A
				// non-numeric port ends parsing, keeping the pairs added so far.
				for (String strLine : tokens) {
					if(idx % 2 == 0) {
						addr = new Address();
						addr.ip = strLine;
					} else if (addr != null) {
						addr.port = Integer.parseInt(strLine);
						addrs.add(addr);
						addr = null;
					}
					idx++;
				}
        	} catch (IOException e) {
        		e.printStackTrace();
        	} catch(Exception e) {
        		// 응답 파싱 오류는 무시
        	} finally {
        		// The socket is also closed when connect, write or read throws.
        		try {
        			if(sock != null) sock.close();
        		} catch(IOException e) {}
        	}
        	
    		notify();
        }
	}
}
