/*
 * Reads and writes the 12-byte header that starts each packet here: a fixed short, total length, a
 * fixed short, marker, opcode, flags, and length minus 8. Subclasses supply marker, opcode and
 * measure(), then handle their own body after readHead or writeHead.
 */
package proto.packet;

import assertion.Assertions;
import kotlin.jvm.internal.Intrinsics;
import java.nio.ByteBuffer;
import protocol.Packet;

public abstract class BasePacket implements Packet {
   public final int headerSize = 12;
   public int packetLength;
   public byte flags;

   public abstract byte getTypeOpcode();

   public abstract short getMarker();

   public final void readHead(ByteBuffer buf) {
      Intrinsics.checkNotNullParameter(buf, "buffer");
      Assertions.assertTrue(buf.getShort() == 4096);
      // packetLength is the whole packet length including the header. A 29-byte KeyPacket is stored as
      // 29 here and 21 in the last field.
      this.packetLength = buf.getShort() & 0xffff;
      Assertions.assertTrue(buf.getShort() == -253);
      Assertions.assertTrue(buf.getShort() == this.getMarker());
      // The expected opcode comes from the instance, so variant-based packets must be built with
      // the matching variant before read.
      Assertions.assertTrue(buf.get() == this.getTypeOpcode());
      this.flags = buf.get();
      Assertions.assertTrue((buf.getShort() & 0xffff) + 8 == this.packetLength);
   }

   public final void writeHead(ByteBuffer buf) {
      Intrinsics.checkNotNullParameter(buf, "buffer");
      buf.putShort((short)4096);
      // measure() is taken before the body goes out, so body fields must be set first; (short)
      // keeps the low 16 bits, which readHead reads back unsigned.
      buf.putShort((short)this.measure());
      buf.putShort((short)-253);
      buf.putShort(this.getMarker());
      buf.put(this.getTypeOpcode());
      buf.put(this.flags);
      buf.putShort((short)(this.measure() - 8));
   }
}
