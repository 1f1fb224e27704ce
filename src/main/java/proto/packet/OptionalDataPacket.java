/*
 * Encodes an optional byte string: nothing after the header when empty, otherwise a length byte
 * and the bytes. The constructor's type picks opcode 2 for 0 and 3 for any other value, under the
 * same marker as DualFieldPacket.
 */
package proto.packet;

import assertion.Assertions;
import kotlin.jvm.internal.Intrinsics;
import error.InvalidPacketException;
import java.nio.ByteBuffer;

public final class OptionalDataPacket extends VarDataBasePacket {
   public final int type;
   public byte[] data;

   @Override
   public final byte getTypeOpcode() {
      switch(this.type) {
      case 0:
         return 2;
      default:
         return 3;
      }
   }

   @Override
   public final int measure() {
      // a length byte precedes the data only when there is data
      int dataLen = this.data.length == 0 ? 0 : this.data.length + 1;
      return this.headerSize + dataLen;
   }

   public OptionalDataPacket(int type) {
      this.type = type;
      this.data = new byte[0];
   }

   @Override
   public final void read(ByteBuffer buf) throws InvalidPacketException {
      Intrinsics.checkNotNullParameter(buf, "buffer");
      this.readHead(buf);
      // Uses headerSize rather than measure() so existing data does not shift the count;
      // packetLength 17 gives 5, a length byte of 4 and 4 data bytes.
      int remaining = this.packetLength - this.headerSize;
      if (remaining != 0) {
         if (1 <= remaining && remaining <= Integer.MAX_VALUE) {
            int len = buf.get() & 255;
            Assertions.assertTrue(len == remaining - 1);
            byte[] tmp = new byte[len];
            buf.get(tmp);
            this.data = tmp;
         } else {
            // Reached only when packetLength is below 12.
            throw new InvalidPacketException();
         }
      }
   }

   @Override
   public final void write(ByteBuffer buf) {
      this.writeHead(buf);
      if (this.data.length == 0) {
         return;
      }

      buf.put((byte)this.data.length);
      buf.put(this.data);
   }
}
