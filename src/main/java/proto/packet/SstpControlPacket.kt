/*
 * Models an SSTP control message as a message type plus an ordered list of attributes, and
 * converts it to and from bytes. toBytes allocates exactly measure() bytes, then writes the 8-byte
 * header and each attribute in list order. read checks the version, C bit and 12-bit length
 * against the array before walking the declared attribute count. The companion constants name the
 * message types and attribute ids that callers pass in or look up.
 */
package proto.packet

import error.InvalidPacketException
import java.nio.ByteBuffer

/** One attribute of an SSTP control message: reserved byte, id, 12-bit length (header included), value. */
class SstpAttribute(val id: Int, val value: ByteArray)

/**
 * SSTP control message (MS-SSTP 2.2): version 0x10, C bit 1, length, message type, attribute count, attributes.
 */
class SstpControlPacket(val type: Int, val attributes: List<SstpAttribute> = emptyList()) {
    /**
     * Eight header bytes plus a 4-byte header and the value for each attribute; one 40-byte value
     * gives 8 + 44 = 52.
     */
    fun measure() = 8 + attributes.sumOf { 4 + it.value.size }

    /**
     * Returns the first attribute with that id, or null when there is none, so a later duplicate
     * is never seen.
     */
    fun attribute(id: Int) = attributes.firstOrNull { it.id == id }

    fun toBytes(): ByteArray {
        val buffer = ByteBuffer.allocate(measure())
        // The version byte comes first, then the C bit byte, then the length of the whole message
        // with its header included.
        buffer.put(0x10).put(0x01).putShort(measure().toShort())
        buffer.putShort(type.toShort()).putShort(attributes.size.toShort())
        for (attribute in attributes) {
            // A zero reserved byte comes first, then the id cut to its low 8 bits by toByte, then
            // a length that counts the attribute's own 4 header bytes.
            buffer.put(0).put(attribute.id.toByte()).putShort((4 + attribute.value.size).toShort())
            buffer.put(attribute.value)
        }
        // The buffer was sized by measure() and has been filled to its end, so its backing array
        // is exactly the message.
        return buffer.array()
    }

    companion object {
        const val CALL_CONNECT_REQUEST = 1
        const val CALL_CONNECT_ACK = 2
        const val CALL_CONNECT_NAK = 3
        const val CALL_CONNECTED = 4
        const val CALL_ABORT = 5
        const val CALL_DISCONNECT = 6
        const val CALL_DISCONNECT_ACK = 7
        const val ECHO_REQUEST = 8
        const val ECHO_RESPONSE = 9

        const val ENCAPSULATED_PROTOCOL_ID = 1
        const val STATUS_INFO = 2
        const val CRYPTO_BINDING = 3
        const val CRYPTO_BINDING_REQ = 4

        /** Reads a whole control message; a length or attribute that does not fit is an InvalidPacketException. */
        fun read(bytes: ByteArray): SstpControlPacket {
            // Anything shorter than the header, or not starting with version 0x10 and C bit 0x01,
            // is rejected before any field is read.
            if (bytes.size < 8 || bytes[0] != 0x10.toByte() || bytes[1] != 0x01.toByte()) throw InvalidPacketException()
            val buffer = ByteBuffer.wrap(bytes)
            // Only the low 12 bits carry the length. It must equal the array size, so both
            // trailing bytes and a cut-off message fail.
            val length = buffer.getShort(2).toInt() and 0x0fff
            if (length != bytes.size) throw InvalidPacketException()
            val type = buffer.getShort(4).toInt() and 0xffff
            val count = buffer.getShort(6).toInt() and 0xffff
            buffer.position(8)
            val attributes = ArrayList<SstpAttribute>()
            // The count comes from the header, and each pass needs 4 more bytes plus its value, so
            // a count higher than the attributes present throws; a count of zero gives an empty
            // list.
            repeat(count) {
                if (buffer.remaining() < 4) throw InvalidPacketException()
                buffer.get()
                val id = buffer.get().toInt() and 0xff
                val attributeLength = buffer.getShort().toInt() and 0x0fff
                // A length under 4 cannot even cover the attribute header, while exactly 4 gives
                // an empty value.
                if (attributeLength < 4 || attributeLength - 4 > buffer.remaining()) throw InvalidPacketException()
                val value = ByteArray(attributeLength - 4)
                buffer.get(value)
                attributes.add(SstpAttribute(id, value))
            }
            return SstpControlPacket(type, attributes)
        }
    }
}
