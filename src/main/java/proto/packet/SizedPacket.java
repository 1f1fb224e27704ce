/*
 * Base for opcodes 5, 6 and 7 under marker -16351: the body is only raw bytes after the header,
 * their count taken from packetLength on read and from the array on write.
 */
package proto.packet;

import assertion.Assertions;
import kotlin.jvm.internal.Intrinsics;
import java.nio.ByteBuffer;

public abstract class SizedPacket extends ExtendedBasePacket {
   public byte[] data;

   @Override
   public final int measure() {
      return this.headerSize + this.data.length;
   }

   public SizedPacket() {
      this.data = new byte[0];
   }

   @Override
   public final void read(ByteBuffer buf) {
      Intrinsics.checkNotNullParameter(buf, "buffer");
      this.readHead(buf);
      // Data is still empty here, so this leaves the payload length; a short packetLength fails the
      // assertion.
      int remaining = this.packetLength - this.measure();
      Assertions.assertTrue(remaining >= 0);
      // packetLength 12 reads nothing and keeps the existing array.
      if (remaining > 0) {
         byte[] tmp = new byte[remaining];
         buf.get(tmp);
         this.data = tmp;
      }

   }

   @Override
   public final void write(ByteBuffer buf) {
      this.writeHead(buf);
      buf.put(this.data);
   }
}
