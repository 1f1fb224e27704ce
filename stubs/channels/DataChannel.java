// STAND-IN for the type of a spilled local of MediaDataStream.readData/writeData; only fields of
// app.net.ByteBufferRead/WriteContinuation (dead once MediaDataStream is Kotlin) have this type.
package channels;

public class DataChannel {
}
