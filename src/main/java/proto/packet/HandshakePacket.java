/*
 * Encodes a length byte that must equal 49, a 16-byte nonce, 8 filler bytes, a 24-byte data block,
 * a result byte and any trailing extra bytes. read fills nonce and data in place, then sizes extra
 * from packetLength.
 */
package proto.packet;

import assertion.Assertions;
import kotlin.jvm.internal.Intrinsics;
import java.nio.ByteBuffer;
import util.CertificateUtil;

public final class HandshakePacket extends MarkedPacket {
   public final byte[] nonce;
   public final byte[] data;
   public byte result;
   public byte[] extra;
   public final int expectedLen;

   @Override
   public final byte getTypeOpcode() {
      return 2;
   }

   @Override
   public final int measure() {
      return this.headerSize + 1 + this.expectedLen + this.extra.length;
   }

   public HandshakePacket() {
      this.nonce = new byte[16];
      this.data = new byte[24];
      // nonce, 8 padding bytes, data and the result byte
      this.expectedLen = 49;
      this.extra = new byte[0];
   }

   @Override
   public final void read(ByteBuffer buf) {
      Intrinsics.checkNotNullParameter(buf, "buffer");
      this.readHead(buf);
      int len = buf.get() & 255;
      Assertions.assertTrue(len == this.expectedLen);
      buf.get(this.nonce);
      // The 8 bytes between nonce and data are handled by CertificateUtil.skip here and by
      // writePadding in write; the fixed 49 counts them.
      CertificateUtil.skip(8, buf);
      buf.get(this.data);
      this.result = buf.get();
      // With extra still empty measure() is 62, so packetLength 70 leaves 8 extra bytes; at zero,
      // extra keeps its current value.
      int remaining = this.packetLength - this.measure();
      Assertions.assertTrue(remaining >= 0);
      if (remaining > 0) {
         byte[] tmp = new byte[remaining];
         buf.get(tmp);
         this.extra = tmp;
      }

   }

   @Override
   public final void write(ByteBuffer buf) {
      this.writeHead(buf);
      buf.put((byte)this.expectedLen);
      buf.put(this.nonce);
      CertificateUtil.writePadding(8, buf);
      buf.put(this.data);
      buf.put(this.result);
      buf.put(this.extra);
   }
}
