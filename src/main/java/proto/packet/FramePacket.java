/*
 * SizedPacket tagged with type opcode 5; its body is only raw trailing bytes.
 */
package proto.packet;

public final class FramePacket extends SizedPacket {
   @Override
   public final byte getTypeOpcode() {
      return 5;
   }
}
