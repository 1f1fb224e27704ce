/*
 * Packet under its own marker whose body is a BlockSet, sized on read from the header length. The
 * int constructor maps a variant to the opcode written in the header, and read replaces the body
 * with one parsed from the buffer.
 */
package proto.packet;

import kotlin.jvm.internal.Intrinsics;
import codec.BlockSet;
import error.InvalidPacketException;
import java.nio.ByteBuffer;

public final class ControlPacket extends BasePacket {
   public int variant;

   public BlockSet body;

   public byte type;

   @Override
   public final int measure() {
      return this.body.measure() + this.headerSize;
   }

   @Override
   public final byte getTypeOpcode() {
      // Every branch returns type, so the opcode is whatever the int constructor stored, or 0 if
      // only the short constructor ran.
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

   @Override
   public final short getMarker() {
      return -32681;
   }

   public ControlPacket(short ignored) {
      this.body = new BlockSet(0, 1);
   }

   @Override
   public final void read(ByteBuffer buf) throws InvalidPacketException {
      Intrinsics.checkNotNullParameter(buf, "buffer");
      this.readHead(buf);
      // Body size is packetLength minus the 12-byte header, since the body starts empty.
      BlockSet blockSet = new BlockSet(this.packetLength - this.measure(), 1);
      blockSet.read(buf);
      this.body = blockSet;
   }

   @Override
   public final void write(ByteBuffer buf) {
      this.writeHead(buf);
      this.body.write(buf);
   }

   public ControlPacket(int variant) {
      this((short)0);
      this.variant = variant;
      // Variant 1 gives opcode 3, 2 gives 4, 3 gives 1, and 0 or any other value gives 2.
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
