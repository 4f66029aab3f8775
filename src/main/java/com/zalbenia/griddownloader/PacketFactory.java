package com.zalbenia.griddownloader;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * 패킷을 만드는 클래스
 */
class PacketFactory {
	/**
	 * 파일 해쉬값 길이
	 */
	final static int SITE_HASH_SIZE_EX = 128; 
	/**
	 * Length of the site code field that opens the member-list request and response bodies. The
	 * file hash follows it at this offset.
	 */
	final static int SITE_CODE_LEN = 32; 
	/**
	 * GRID 해쉬값 길이
	 */
	final static int GRID_HASH_SIZE_EX = 64; 
	
	/**
	 * DTS Peer 리스트 검색시 사용하는 패킷번호
	 */
	final static int DTS_PEER_HASH_SEARCH_PLAINTEXT = 58000; 
	
	/**
	 * Header and tail lengths are added to the data length by pack() and header().
	 */
	static int HEADER_SIZE = 12;
	static int TAIL_SIZE = 4;
	
	/**
	 * int를 byte배열로 변환한다. (리틀 엔디언)
	 * 
	 * @param value byte배열로 변환할 int
	 * @param type byte배열 길이 (2 또는 4)
	 * 
	 * @return byte배열의 값
	 */
	public static byte[] intToByteArray(int value, int type) {
 		// Any type other than 2 or 4 returns a zero-filled array of that length.
 		byte [] buf = new byte[type];
 		if (type == 2) {
 			buf[0] = (byte) (value );
 			buf[1] = (byte) (value >>> 8);
 		} else if (type == 4) {
 			buf[0] = (byte) (value );
 			buf[1] = (byte) (value >> 8);
 			buf[2] = (byte) (value >> 16);
 			buf[3] = (byte) (value >> 24);
 		}
 		
 		return buf;
 	}
	
	/**
	 * Long을 byte배열로 변환한다. (리틀 엔디언)
	 * 
	 * @param value byte배열로 변환할 long
	 * 
	 * @return byte배열의 값
	 */
	public static byte[] longToByteArray(long value) {
		byte[] buf = new byte [8];
		buf[0] = (byte) (value);
		buf[1] = (byte) (value >> 8);
		buf[2] = (byte) (value >> 16);
		buf[3] = (byte) (value >> 24);
		buf[4] = (byte) (value >> 32);
		buf[5] = (byte) (value >> 40);
		buf[6] = (byte) (value >> 48);
		buf[7] = (byte) (value >> 56);
		return buf;
	}
	
	/**
	 * byte배열의 앞 4바이트를 int로 변환한다.
	 * 
	 * @param buf 인트로 변환할 byte배열
	 * @param offset 사용되지 않음
	 * 
	 * @return int값
	 */
	public static int byteArrayToInt(byte[] buf, int offset) {
		// Reads buf[0..3] little-endian whatever offset is. The masks remove sign extension of
		// negative bytes, e.g. {0x01,0x02,0,0} gives 513.
		return (buf[3] << 24) & 0xff000000 |
			(buf[2] << 16) & 0x00ff0000 |
			(buf[1] << 8) & 0x0000ff00 |
			(buf[0] << 0) & 0x000000ff; 
	}
	
	/**
	 *  패킷 공통헤더 구성
	 *  
	 * @param cid 요청한 액션에 대한 코드값그룹
	 * @param onlyDataSize 실제 데이터가 위치할 영역의 크기
	 * 
	 * @return 헤더 정보
	 */
	public static byte[] header(int cid, int onlyDataSize) {
		byte[] buf = new byte[HEADER_SIZE];
		// Total packet length including header and tail. For 236 data bytes: 12 + 236 + 4 = 252.
		int length = buf.length + onlyDataSize + TAIL_SIZE;
		
		System.arraycopy(intToByteArray(cid,4) , 0, buf, 0, 4);
		System.arraycopy(intToByteArray(length,4) , 0, buf, 4, 4);
		System.arraycopy(intToByteArray(onlyDataSize , 4) , 0, buf, 8, 4);
		return buf;
	}
	
	/**
	 * 패킷생성
	 *  
	 * @param cid 요청한 액션에 대한 코드값그룹
	 * @param onlyData 실제 지정할 데이터
	 * @param onlyDataSize  실제 지정할 데이터사이즈
	 * 
	 * @return 패킷 byte
	 */
	public static byte[] pack(int cid, byte[] onlyData, int onlyDataSize) {
		byte[] buf = new byte[HEADER_SIZE + onlyDataSize + TAIL_SIZE];
		System.arraycopy(header(cid, onlyDataSize), 0, buf, 0, HEADER_SIZE);
		// With null data the data area stays zero but still takes onlyDataSize bytes.
		if (onlyData != null) {
			System.arraycopy(onlyData, 0, buf, HEADER_SIZE, onlyDataSize);
		}
		// Every packet ends with four 0x20 bytes.
		byte[] end = new byte[]{0x20, 0x20, 0x20, 0x20};
		System.arraycopy(end, 0, buf, HEADER_SIZE + onlyDataSize, TAIL_SIZE);
		return buf;
	}
	
	/**
	 * 파일 다운로드 요청
	 * 해시(0~64), 시작 위치(65~72), 끝 위치(73~80)
	 */
	public static byte[] fileDownloadHashStartPacket(String hash, long start, long end) {
		byte[] buf = new byte[81];
		// A negative start offset is sent as 0.
		if (start < 0) {
			start = 0;
		}
		
		Arrays.fill(buf, (byte)0);
		byte[] bytehash = hash.getBytes(Charset.forName("US-ASCII"));
		
		// Layout: hash from 0, start at 65, end at 73, each long little-endian.
		System.arraycopy(bytehash, 0, buf, 0, bytehash.length);
		System.arraycopy(longToByteArray(start), 0, buf, 65, 8);
		System.arraycopy(longToByteArray(end), 0, buf, 73, 8);

		return buf;
	}
	
	/**
	 * 그리드 멤버리스트 요청
	 * @param siteCode - grid id
	 * @param hash - file hash
	 * @param fileSize - file size
	 * 
	 * */
	public static byte[] searchMemberListPacket(String siteCode, String hash, long fileSize) {
		// Layout: site code at 0, hash at 32, zero padding, file size at 224, random key at 232.
		// The total is 236 bytes.
		byte[] buf = new byte[236];
		Arrays.fill(buf, (byte)0);
		
		Charset charset = Charset.forName("US-ASCII");
		byte[] bGridHash = siteCode.getBytes(charset);
		System.arraycopy(bGridHash, 0, buf, 0, bGridHash.length);
		
		byte[] bHash = hash.getBytes(charset);
		System.arraycopy(bHash, 0, buf, SITE_CODE_LEN, bHash.length);
		
		System.arraycopy(longToByteArray(fileSize), 0, buf, 224, 8);
		
		// The key sent ranges from 1 to 10000.
		int key = (int) (Math.random() * 10000);
		System.arraycopy(intToByteArray(key + 1, 4), 0, buf, 232, 4);
		
		return buf;
		
	}
	
	public static byte[] IDCDownloadReqPacket(String hash, long start, long end) { 
		// Layout: action 1 at 0, hash from 4, start at 520, end at 528. Unwritten bytes stay zero.
		byte[] buf = new byte[792];
		if (start < 0) {
			start = 0;
		}
		
		int act = 1;
		System.arraycopy(intToByteArray(act,4) , 0, buf, 0, 4);
		byte[] bytehash = hash.getBytes(Charset.forName("US-ASCII"));
		System.arraycopy(bytehash, 0, buf, 4, bytehash.length);
		System.arraycopy(longToByteArray(start), 0, buf, 520, 8);
		System.arraycopy(longToByteArray(end), 0, buf, 528, 8);
		
		return buf;
	}
}
