/*
 * IntValuePacket tagged with type opcode 10, sharing its int-plus-trailing-bytes layout.
 */
package proto.packet;

public final class EventNoticePacket extends IntValuePacket {
   @Override
   public final byte getTypeOpcode() {
      return 10;
   }
}
