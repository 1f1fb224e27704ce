// Stand-in for the Mobile Ads SDK's AdView (a banner); it stays an empty view.
package ads;

import android.content.Context;
import android.view.View;

public class BannerView extends View {
    public BannerView(Context context) {
        super(context);
    }
}
