// Stand-in for the APICloud host's application delegate base.
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;

public abstract class ApplicationDelegate {
    public void onApplicationCreate(Context context, AppInfo appInfo) {
    }
}
