// Stand-in for androidx.appcompat's AlertDialog, whose resources can't be linked here:
// its Builder hands on to the platform's android.app.AlertDialog.Builder.
package androidx.appcompat.app;

import android.content.Context;

public class AlertDialog {

    public static class Builder extends android.app.AlertDialog.Builder {
        public Builder(Context context) {
            super(context);
        }
    }
}
