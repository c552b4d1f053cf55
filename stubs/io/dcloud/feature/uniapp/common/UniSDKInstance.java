// Stand-in for the uni-app runtime (the host): the page instance a module runs in, holding the
// Context the host hands in (its Activity, or another Context).
package io.dcloud.feature.uniapp.common;

import android.content.Context;

public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
