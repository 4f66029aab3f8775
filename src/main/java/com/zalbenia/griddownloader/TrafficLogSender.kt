/*
 * Tracks bytes received from CDN and from peer sources and reports them to a log server as one
 * ASCII text line. When started, the thread calls sendTcp on every tenth 500 ms tick, which is
 * about every five seconds, and once more after setStop. Each send copies and zeroes the counters
 * while holding the object lock. If the TCP send fails, the sizes are added back so the next
 * report carries them. addSize updates counters under that same lock.
 */
package com.zalbenia.griddownloader

import java.io.BufferedOutputStream
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.charset.Charset
import java.util.Random

class TrafficLogSender: Thread() {
    val DTS_TRAFFIC_LOG = 200000

    private val dns           = "traffic.log.example"

    private var private_ip = "192.168.0.1"
    private var site_code = ""

    private var public_ip = "127.0.0.1"
    var cdn_size = 0L
    var peer_size = 0L
    var cdn_count = 0
    var peer_count = 0
    @Volatile var stop = false

    var rand = Random()

    private fun getBufferForLog() : ByteArray {
        // Fields are space separated in the order site code, CDN bytes, peer bytes, CDN count,
        // peer count, private IP.
        val ret = String.format("%s %d %d %d %d %s", site_code, cdn_size, peer_size, cdn_count, peer_count, private_ip)
        println(ret)

        val ret_array = ret.toByteArray(Charset.forName("US-ASCII"))
        val buffer = ByteArray(4 + ret_array.size)
        // The 4-byte header holds the value 3106 in 2 bytes, then the total length including the
        // header in 2 bytes, so a 20-byte text gives 24.
        System.arraycopy(PacketFactory.intToByteArray(3106, 2), 0, buffer, 0, 2)
        System.arraycopy(PacketFactory.intToByteArray(buffer.size, 2), 0, buffer, 2, 2)
        System.arraycopy(ret_array, 0, buffer, 4, ret_array.size)
        return buffer
    }

    fun setBasicInfo(private_ip: String, site_code: String) {
        this.private_ip = private_ip
        this.site_code = site_code

        // This seed drives the random port choice in both send methods.
        rand.setSeed(System.currentTimeMillis())

        clear()
    }

    fun addCdnSize(size: Long) {
        cdn_size += size
    }

    fun addPeerSize(size: Long) {
        peer_size += size
    }

    fun addCdnCount(count: Int) {
        cdn_count += count
    }

    fun setCdnCount(count: Int) {
        cdn_count = count
    }

    fun addPeerCount(count: Int) {
        peer_count += count
    }

    fun setPeerCount(count: Int) {
        peer_count = count
    }

    fun clear() {
        cdn_size = 0
        peer_size = 0
        cdn_count = 0
        peer_count = 0
    }

    override fun run() {
        super.run()

        var i = 0
        while (true) {
            if (stop == true) {
                // last send data
                sendTcp()
                break
            }

            // The counter wraps at 20000, a multiple of 10, so the five-second cadence continues
            // across the wrap.
            if (i % 10 == 0) {
                sendTcp()
            }

            Thread.sleep(500)

            i += 1
            if (i == 20 * 1000) {
                i = 0
            }
        }
    }

    fun sendUdp() {
        val ipAddress = InetAddress.getByName(dns)

        var buffer: ByteArray
        var this_cdn_size: Long
        var this_peer_size: Long
        synchronized(this) {
            buffer = getBufferForLog()
            this_cdn_size = cdn_size
            this_peer_size = peer_size
            clear()
        }

        // Nothing is sent when both sizes are zero, even if counts are nonzero, because counts
        // alone never trigger a report.
        if (this_cdn_size + this_peer_size == 0L)
            return

        // The UDP target is one of ten ports, 63400 to 63409.
        val idx = rand.nextInt(10)		// value : 0 ~ 9
        val packet = DatagramPacket(buffer, buffer.size, ipAddress, 63400 + idx)
        val s = DatagramSocket()
        s.send(packet)
        s.close()
    }

    fun sendTcp() {
        var buffer: ByteArray
        var this_cdn_size: Long
        var this_peer_size: Long
        synchronized(this) {
            val ret = String.format("%s %d %d %d %d %s", site_code, cdn_size, peer_size, cdn_count, peer_count, private_ip)
            buffer = ret.toByteArray(Charset.forName("US-ASCII"))

            this_cdn_size = cdn_size
            this_peer_size = peer_size
            clear()
        }

        if (this_cdn_size + this_peer_size == 0L)
            return

        // The TCP target is one of eight ports, 63300 to 63307.
        val idx = rand.nextInt(8)		// value : 0 ~ 7
        val sock = Socket()
        try {
            // A failed name lookup, like a failed send, keeps the counts for the next report.
            val ipAddress = InetAddress.getByName(dns)
            val serverAddr = InetSocketAddress(ipAddress, 63300 + idx)
            // A 2000 ms limit applies both to connecting and, through soTimeout, to reads.
            sock.connect(serverAddr, 2000)
            sock.soTimeout = 2000
            val net_out: OutputStream = sock.getOutputStream()
            val out = BufferedOutputStream(net_out)

            val http_send_buffer = PacketFactory.pack(DTS_TRAFFIC_LOG, buffer, buffer.size)
            out.write(http_send_buffer, 0, http_send_buffer.size)
            out.flush()
            Thread.sleep(300)
            sock.close()

        } catch (ex: Exception) {
            sock.close()
            // Sizes are summed back onto whatever arrived meanwhile, but counts become 1 instead
            // of their old values.
            synchronized(this) {
                addCdnSize(this_cdn_size)
                if (this_cdn_size > 0) setCdnCount(1)

                addPeerSize(this_peer_size)
                if (this_peer_size > 0) setPeerCount(1)
            }
        }
    }

    fun addSize(serverType: MovieDownloader2.ServerType, size: Long) {
        synchronized(this) {
            if (serverType == MovieDownloader2.ServerType.IDC_SERVER) {
                addCdnSize(size)
                // The count is set, not incremented, so it is 1 if any transfer of this type
                // happened since the last report and 0 otherwise.
                setCdnCount(1)
            }
            else {
                addPeerSize(size)
                setPeerCount(1)
            }
        }
    }

    fun setStop() {
        stop = true
    }
}
