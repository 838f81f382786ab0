// Stand-in for AppBrain's SDK entry (no registry serves it): nothing to start.
package com.appbrain;

import android.content.Context;

public class AppBrain {
    public static void init(Context context) {
    }
}
