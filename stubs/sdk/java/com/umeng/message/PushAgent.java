// Stand-in for the Umeng push SDK: no push service here, so app-start reporting only counts.
package com.umeng.message;

import android.content.Context;

public class PushAgent {
    private static PushAgent instance;
    public int appStarts;

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) instance = new PushAgent();
        return instance;
    }

    public void onAppStart() {
        appStarts++;
    }
}
