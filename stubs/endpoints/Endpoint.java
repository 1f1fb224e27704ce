// STAND-IN for the type of a spilled local of MediaDataStream.exchangeData; only a field of
// app.net.BufferTransferContinuation (dead once MediaDataStream is Kotlin) has this type.
package endpoints;

public class Endpoint {
}
