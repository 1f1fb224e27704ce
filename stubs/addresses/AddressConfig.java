// STAND-IN for the address holder that the app.net address blocks (RawAddress/AltAddress/
// SecondaryAddressContinuation) read; those blocks belong to Hd.c and are dead now that Hd is Kotlin.
package addresses;

public class AddressConfig {
    public byte[] rawAddress;
    public byte[] altAddress;
    public byte[] secondaryAddress;
}
