// Stand-in for Play Core's AppUpdateManagerFactory holder of the shared component.
package update;

import inject.Component;

public final class UpdateComponents {
    public static Component component;
}
