/*
 * Shared layout for opcodes 9, 10 and 11 under marker -16351: header, a 4-byte int in the buffer's
 * byte order, then trailing bytes sized from packetLength.
 */
package proto.packet;

import assertion.Assertions;
import kotlin.jvm.internal.Intrinsics;
import java.nio.ByteBuffer;

public abstract class IntValuePacket extends ExtendedBasePacket {
   public int value;
   public byte[] data;

   @Override
   public final int measure() {
      return this.headerSize + 4 + this.data.length;
   }

   public IntValuePacket() {
      this.data = new byte[0];
   }

   @Override
   public final void read(ByteBuffer buf) {
      Intrinsics.checkNotNullParameter(buf, "buffer");
      this.readHead(buf);
      this.value = buf.getInt();
      // Data is empty on a fresh packet, so measure() is 16 here and packetLength 20 leaves 4
      // trailing bytes.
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
      buf.putInt(this.value);
      buf.put(this.data);
   }
}
