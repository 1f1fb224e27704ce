/*
 * Encodes a fixed 42-byte signature followed by trailing data, with opcode 3 under the same marker
 * as KeyPacket. read parses both and only then checks the signature, so on InvalidPacketException
 * the buffer is already past the packet and the fields hold the rejected bytes. write sends the
 * fields as they are, with no check.
 */
package proto.packet;

import assertion.Assertions;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.ArraysKt;
import error.InvalidPacketException;
import java.nio.ByteBuffer;
import kotlin.ranges.IntRange;

public final class HexTokenPacket extends MarkedPacket {
   public final byte[] signature;
   public byte[] data;

   @Override
   public final byte getTypeOpcode() {
      return 3;
   }

   @Override
   public final int measure() {
      return this.headerSize + this.signature.length + this.data.length;
   }

   public HexTokenPacket() {
      this.signature = new byte[42];
      this.data = new byte[0];
   }

   @Override
   public final void read(ByteBuffer buf) throws InvalidPacketException {
      Intrinsics.checkNotNullParameter(buf, "buffer");
      this.readHead(buf);
      byte[] signature = this.signature;
      buf.get(signature);
      int remaining = this.packetLength - this.measure();
      Assertions.assertTrue(remaining >= 0);
      if (remaining > 0) {
         byte[] tmp = new byte[remaining];
         buf.get(tmp);
         this.data = tmp;
      }

      // the signature must start with "S=" followed by uppercase hex digits
      if (signature[0] == 83 && signature[1] == 61) {
         // Bytes 2 through 41 inclusive, the 40 characters after the prefix.
         byte[] subarray = ArraysKt.sliceArray(signature, new IntRange(2, signature.length - 1));
         int count = subarray.length;

         for(int index = 0; index < count; ++index) {
            byte b = subarray[index];
            // Only 48-57 ('0'-'9') and 65-70 ('A'-'F') pass; a lowercase 'a' (97) throws.
            if ((48 > b || b >= 58) && (65 > b || b >= 71)) {
               throw new InvalidPacketException();
            }
         }

      } else {
         throw new InvalidPacketException();
      }
   }

   @Override
   public final void write(ByteBuffer buf) {
      this.writeHead(buf);
      buf.put(this.signature);
      buf.put(this.data);
   }
}
