/*
 * SizedPacket tagged with type opcode 7; its body is only raw trailing bytes.
 */
package proto.packet;

public final class AckPacket extends SizedPacket {
   @Override
   public final byte getTypeOpcode() {
      return 7;
   }
}
