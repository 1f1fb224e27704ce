/*
 * Same BlockSet-bodied form and variant-to-opcode mapping as ControlPacket, but under marker
 * -16351 and with 2 as the second BlockSet argument. Its opcodes 1 to 4 stay clear of 5 to 11,
 * which the other packets under that marker use.
 */
package proto.packet;

import kotlin.jvm.internal.Intrinsics;
import codec.BlockSet;
import error.InvalidPacketException;
import java.nio.ByteBuffer;

public final class ReplyPacket extends ExtendedBasePacket {
   public int variant;

   public BlockSet body;

   public byte type;

   @Override
   public final int measure() {
      return this.body.measure() + this.headerSize;
   }

   @Override
   public final byte getTypeOpcode() {
      // All branches return type, so variant 1 yields 3, 2 yields 4, 3 yields 1 and others yield
      // 2.
      switch(this.variant) {
      case 0:
         return this.type;
      case 1:
         return this.type;
      case 2:
         return this.type;
      default:
         return this.type;
      }
   }

   public ReplyPacket(short ignored) {
      this.body = new BlockSet(0, 2);
   }

   @Override
   public final void read(ByteBuffer buf) throws InvalidPacketException {
      Intrinsics.checkNotNullParameter(buf, "buffer");
      this.readHead(buf);
      // The body is empty after construction, so this is packetLength minus 12.
      BlockSet blockSet = new BlockSet(this.packetLength - this.measure(), 2);
      blockSet.read(buf);
      this.body = blockSet;
   }

   @Override
   public final void write(ByteBuffer buf) {
      this.writeHead(buf);
      this.body.write(buf);
   }

   public ReplyPacket(int variant) {
      this((short)0);
      this.variant = variant;
      switch(variant) {
      case 1:
         this.type = 3;
         break;
      case 2:
         this.type = 4;
         break;
      case 3:
         this.type = 1;
         break;
      default:
         this.type = 2;
      }

   }
}
