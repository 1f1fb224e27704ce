/*
 * IntValuePacket tagged with type opcode 11, sharing its int-plus-trailing-bytes layout.
 */
package proto.packet;

public final class CounterPacket extends IntValuePacket {
   @Override
   public final byte getTypeOpcode() {
      return 11;
   }
}
