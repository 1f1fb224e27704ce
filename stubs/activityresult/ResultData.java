// STAND-IN (compile only) for androidx.activity's ActivityResult (result code and data Intent).
package activityresult;

import android.content.Intent;

public final class ResultData {

    public int resultCode;
    public Intent data;
}
