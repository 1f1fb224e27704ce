// Stand-in (compile only) for androidx.privacysandbox.ads' WebTriggerRegistrationRequest, a parameter of
// MeasurementClient.registerWebTrigger; nothing runs it.
package ads.privacy;

public class WebTriggerRequest {
}
