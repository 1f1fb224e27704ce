/*
 * SizedPacket tagged with type opcode 6; its body is only raw trailing bytes.
 */
package proto.packet;

public final class ChunkPacket extends SizedPacket {
   @Override
   public final byte getTypeOpcode() {
      return 6;
   }
}
