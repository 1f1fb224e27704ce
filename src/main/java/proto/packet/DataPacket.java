/*
 * Carries an arbitrary byte payload after the header, with opcode 4 under the same marker as
 * KeyPacket, HandshakePacket and HexTokenPacket.
 */
package proto.packet;

import assertion.Assertions;
import kotlin.jvm.internal.Intrinsics;
import java.nio.ByteBuffer;

public final class DataPacket extends MarkedPacket {
   public byte[] data = new byte[0];

   @Override
   public final byte getTypeOpcode() {
      return 4;
   }

   @Override
   public final int measure() {
      return this.headerSize + this.data.length;
   }

   @Override
   public final void read(ByteBuffer buf) {
      Intrinsics.checkNotNullParameter(buf, "buffer");
      this.readHead(buf);
      // On a fresh packet data is empty, so packetLength 20 leaves 8 payload bytes; when this is
      // zero, data keeps its current value.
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
      buf.put(this.data);
   }
}
