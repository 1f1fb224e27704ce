// Stand-in (compile only) for emoji2's flatbuffer MetadataList that VpnUtils.readMetadata fills; nothing runs it.
package metadata;

import java.nio.ByteBuffer;

public class MetadataTable {
    public ByteBuffer buffer;
    public int start;
    public int offset;
    public short count;
}
