/*
 * Encodes the header with opcode 8 under marker -16351, a 2-byte short value in the buffer's byte
 * order, then trailing bytes sized from packetLength.
 */
package proto.packet;

import assertion.Assertions;
import kotlin.jvm.internal.Intrinsics;
import java.nio.ByteBuffer;

public final class ShortValuePacket extends ExtendedBasePacket {
   public short value;
   public byte[] data;

   @Override
   public final byte getTypeOpcode() {
      return 8;
   }

   @Override
   public final int measure() {
      return this.headerSize + 2 + this.data.length;
   }

   public ShortValuePacket() {
      this.data = new byte[0];
   }

   @Override
   public final void read(ByteBuffer buf) {
      Intrinsics.checkNotNullParameter(buf, "buffer");
      this.readHead(buf);
      this.value = buf.getShort();
      // With data still empty measure() is 14, so packetLength 18 leaves 4 trailing bytes; at
      // zero, data is left as it is.
      int remaining = this.packetLength - this.measure();
      Assertions.assertTrue(remaining >= 0);
      if (remaining > 0) {
         byte[] tmp = new byte[remaining];
         buf.get(tmp);
         this.data = tmp;
      }

   }

   @Override
   public final void write(ByteBuffer buf) {
      this.writeHead(buf);
      buf.putShort(this.value);
      buf.put(this.data);
   }
}
