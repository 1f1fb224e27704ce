/*
 * IntValuePacket tagged with type opcode 9, sharing its int-plus-trailing-bytes layout.
 */
package proto.packet;

public final class StatusPacket extends IntValuePacket {
   @Override
   public final byte getTypeOpcode() {
      return 9;
   }
}
