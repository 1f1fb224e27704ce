/*
 * Supplies header marker -15837; KeyPacket, HandshakePacket, HexTokenPacket and DataPacket differ
 * by opcode.
 */
package proto.packet;

public abstract class MarkedPacket extends BasePacket {
   @Override
   public final short getMarker() {
      return -15837;
   }
}
