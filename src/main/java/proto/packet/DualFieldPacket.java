/*
 * Encodes two byte strings, each preceded by a one-byte length, with opcode 1 under the
 * variable-data marker; KeyPacket also uses opcode 1, but under another marker.
 */
package proto.packet;

import kotlin.jvm.internal.Intrinsics;
import java.nio.ByteBuffer;

public final class DualFieldPacket extends VarDataBasePacket {
   public byte[] first;
   public byte[] second;

   @Override
   public final byte getTypeOpcode() {
      return 1;
   }

   @Override
   public final int measure() {
      // Each length byte adds one, so two empty fields measure 14.
      return this.headerSize + 1 + this.first.length + 1 + this.second.length;
   }

   public DualFieldPacket() {
      this.first = new byte[0];
      this.second = new byte[0];
   }

   @Override
   public final void read(ByteBuffer buf) {
      Intrinsics.checkNotNullParameter(buf, "buffer");
      this.readHead(buf);
      // The length bytes alone size these reads; packetLength is not checked against them.
      int firstLen = buf.get() & 255;
      byte[] tmp1 = new byte[firstLen];
      buf.get(tmp1);
      this.first = tmp1;
      int secondLen = buf.get() & 255;
      byte[] tmp2 = new byte[secondLen];
      buf.get(tmp2);
      this.second = tmp2;
   }

   @Override
   public final void write(ByteBuffer buf) {
      this.writeHead(buf);
      // (byte) keeps the low 8 bits while read masks with 255, so each field reads back the same
      // only up to 255 bytes.
      buf.put((byte)this.first.length);
      buf.put(this.first);
      buf.put((byte)this.second.length);
      buf.put(this.second);
   }
}
