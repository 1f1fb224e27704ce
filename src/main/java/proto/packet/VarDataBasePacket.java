/*
 * Supplies header marker -16349 for DualFieldPacket and OptionalDataPacket, which differ by
 * opcode.
 */
package proto.packet;

public abstract class VarDataBasePacket extends BasePacket {
   @Override
   public final short getMarker() {
      return -16349;
   }
}
