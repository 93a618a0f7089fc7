// Stand-in for the MSA OAID SDK: this device offers no OAID, so the listener hears "unsupported" with no supplier.
package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.supplier.IIdentifierListener;

public class MdidSdkHelper {
    public static void InitSdk(Context context, boolean isGetOAID, IIdentifierListener listener) {
        if (listener != null) listener.OnSupport(false, null);
    }
}
