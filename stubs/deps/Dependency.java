// Stand-in (compile only) for a dependency type of the Google Mobile Ads SDK (Il); nothing runs it.
package deps;

public class Dependency {
}
