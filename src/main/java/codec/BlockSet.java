/*
 * Picks which Block subclass to build for each incoming type byte, using a table chosen by `kind`,
 * and keeps up to two recognized blocks in first and second. CompositeBlock.read calls readBlock
 * over and over until the declared length is used up. Unrecognized types become RawBlocks, which
 * CompositeBlock keeps in children. createBlocks hands first and second back for measuring and
 * writing.
 */
package codec;

import error.InvalidPacketException;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.Intrinsics;

import util.CertificateUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class BlockSet extends CompositeBlock {
    /**
     * Selects the type table in readBlock and createBlocks: 0, 1, or any other value for the
     * default branch.
     */
    public final int kind;
    /**
     * Holds the latest recognized block for its slot; a later block that maps to the same slot
     * overwrites it.
     */
    public Block first;
    public Block second;

    /**
     * length is the total byte count that read() consumes. Before any read, first and second are
     * null and children is empty, so measure() starts at 0 and all of length is left to read.
     */
    public BlockSet(int length, int kind) {
        super();
        this.kind = kind;
        this.length = length;
        this.children = CollectionsKt.emptyList();
        this.indexMap = new LinkedHashMap();
    }

    @Override
    public final ArrayList createBlocks() {
        ArrayList blocks;
        // Every branch builds the same list: first, then second, with nulls skipped. So measure
        // and write see at most two recognized blocks plus the raw children.
        switch (this.kind) {
            case 0:
                blocks = new ArrayList();
                if (this.first != null) {
                    blocks.add(this.first);
                }

                if (this.second != null) {
                    blocks.add(this.second);
                }

                return blocks;
            case 1:
                blocks = new ArrayList();
                if (this.first != null) {
                    blocks.add(this.first);
                }

                if (this.second != null) {
                    blocks.add(this.second);
                }

                return blocks;
            default:
                blocks = new ArrayList();
                if (this.first != null) {
                    blocks.add(this.first);
                }

                if (this.second != null) {
                    blocks.add(this.second);
                }

                return blocks;
        }
    }

    @Override
    public final Block readBlock(ByteBuffer buffer) throws InvalidPacketException {
        Block block;
        switch (this.kind) {
            case 0: {
                Intrinsics.checkNotNullParameter(buffer, "buffer");
                // The type byte of the next block decides its class. block.read then reads the
                // full header itself and asserts that the type byte matches.
                byte type = CertificateUtil.peekByte(0, buffer);
                if (type == 3) {
                    block = new SmallBlock(type);
                    this.first = block;
                } else if (type == -127) {
                    block = new SmallBlock(type);
                    this.second = block;
                } else {
                    // Unknown types are kept as opaque RawBlocks, so they are written back out
                    // unchanged.
                    block = new RawBlock(type);
                }

                block.read(buffer);
                return block;
            }
            case 1: {
                Intrinsics.checkNotNullParameter(buffer, "buffer");
                byte type = CertificateUtil.peekByte(0, buffer);
                if (type == 1) {
                    block = new LongBlock();
                    this.first = block;
                } else if (type == -127) {
                    block = new LongBlock();
                    this.second = block;
                } else {
                    block = new RawBlock(type);
                }

                block.read(buffer);
                return block;
            }
            default: {
                Intrinsics.checkNotNullParameter(buffer, "buffer");
                byte type = CertificateUtil.peekByte(0, buffer);
                if (type == 1) {
                    block = new ShortValueBlock();
                    this.first = block;
                } else if (type == 3) {
                    // Offset 2 is where a ChecksumBlock header keeps its check short, after the
                    // type and length bytes. That short separates a footer, a terminator and a
                    // data block.
                    int checkValue = CertificateUtil.peekShort(2, buffer);
                    if (checkValue == -16349) {
                        block = new FooterBlock();
                    } else if (checkValue == -15837) {
                        // -15837 is shared by TerminatorBlock and DataBlock. Only a byte of -127
                        // at offset 4 selects the 5-byte terminator; any other byte builds a
                        // DataBlock carrying that check.
                        boolean isTerminator = CertificateUtil.peekByte(4, buffer) == -127;
                        if (isTerminator) {
                            block = new TerminatorBlock();
                        } else {
                            block = new DataBlock((short)checkValue);
                        }
                    } else {
                        block = new DataBlock((short)checkValue);
                    }

                    // Every type-3 block lands in second, so of several type-3 blocks only the
                    // last one read is returned by createBlocks.
                    this.second = block;
                } else {
                    block = new RawBlock(type);
                }

                block.read(buffer);
                return block;
            }
        }
    }
}
