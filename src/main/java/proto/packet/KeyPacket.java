/*
 * Encodes a length byte, a 16-byte key filled in place, then trailing data, with opcode 1 under
 * the marker shared by DataPacket, HandshakePacket and HexTokenPacket.
 */
package proto.packet;

import assertion.Assertions;
import kotlin.jvm.internal.Intrinsics;
import java.nio.ByteBuffer;

public final class KeyPacket extends MarkedPacket {
   public final byte[] key;
   public byte[] data;

   @Override
   public final byte getTypeOpcode() {
      return 1;
   }

   @Override
   public final int measure() {
      return this.headerSize + 1 + this.key.length + this.data.length;
   }

   public KeyPacket() {
      this.key = new byte[16];
      this.data = new byte[0];
   }

   @Override
   public final void read(ByteBuffer buf) {
      Intrinsics.checkNotNullParameter(buf, "buffer");
      this.readHead(buf);
      int keyLen = buf.get() & 255;
      // The length byte is checked against the fixed key array instead of sizing it, so only 16 is
      // accepted.
      Assertions.assertTrue(keyLen == this.key.length);
      buf.get(this.key);
      // A fresh packet measures 29 here, so packetLength 33 leaves 4 trailing bytes.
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
      buf.put((byte)this.key.length);
      buf.put(this.key);
      buf.put(this.data);
   }
}
