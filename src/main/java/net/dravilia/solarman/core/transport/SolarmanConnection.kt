package net.dravilia.solarman.core.transport

import java.io.IOException
import java.io.InputStream

/**
 * Reads exactly one Solarman V5 frame from [input]: length-prefixed framing. All multi-byte
 * V5 lengths are little-endian.
 *
 * The `declaredLen + 13` formula adds the 11-byte header and the 2-byte checksum/end trailer
 * to the declared length to land on the on-wire total.
 *
 * Throws [V5FrameException] if the start byte is wrong or the declared length is implausibly
 * small. Propagates any IOException from the underlying stream.
 */
@Throws(IOException::class)
fun readV5Frame(input: InputStream): ByteArray {
    val head = ByteArray(3)
    readFully(input, head, 0, 3)
    if (head[0] != V5Frame.START) {
        throw V5FrameException("unexpected start byte 0x${(head[0].toInt() and 0xFF).toString(16)}")
    }
    // The length is little-endian: bytes 0x10 0x00 give 16.
    val declaredLen = (head[1].toInt() and 0xFF) or ((head[2].toInt() and 0xFF) shl 8)
    // Declared length 20 gives 33 bytes on the wire: 11 header, 20 declared, 2 trailer.
    val totalLen = declaredLen + 13
    // Any declared length under 14 is rejected before a buffer is allocated; the largest accepted
    // total is 65535 + 13.
    if (totalLen < V5Frame.MIN_FRAME_LEN) {
        throw V5FrameException("declared frame length $totalLen under the minimum ${V5Frame.MIN_FRAME_LEN}")
    }

    val out = ByteArray(totalLen)
    System.arraycopy(head, 0, out, 0, 3)
    // The three bytes already read are kept at the start, so the returned array is the whole frame
    // from the start byte.
    readFully(input, out, 3, totalLen - 3)
    return out
}

@Throws(IOException::class)
private fun readFully(input: InputStream, buffer: ByteArray, offset: Int, length: Int) {
    var read = 0
    while (read < length) {
        val n = input.read(buffer, offset + read, length - read)
        // A stream ending mid-frame is an error; a partial frame is never returned.
        if (n < 0) {
            throw IOException("socket closed mid-frame at offset ${offset + read} / ${offset + length}")
        }
        read += n
    }
}
