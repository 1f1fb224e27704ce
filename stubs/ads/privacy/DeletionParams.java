// Stand-in (compile only) for androidx.privacysandbox.ads' DeletionRequest, a parameter of
// MeasurementClient.deleteRegistrations; nothing runs it.
package ads.privacy;

public class DeletionParams {
}
