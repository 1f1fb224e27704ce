/*
 * Empty abstract type used only as the parameter type of MeasurementClient.registerWebSource.
 */
package ads.privacy;

public abstract class MeasurementRequest {}
