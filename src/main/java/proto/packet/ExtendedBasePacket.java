/*
 * Supplies header marker -16351; its subclasses are told apart by opcode alone.
 */
package proto.packet;

public abstract class ExtendedBasePacket extends BasePacket {
   @Override
   public final short getMarker() {
      return -16351;
   }
}
