// Stand-in (compile only) for a video controller interface of the Google Mobile Ads SDK (ll); nothing runs it.
package content;

public interface ContentInterface {
}
