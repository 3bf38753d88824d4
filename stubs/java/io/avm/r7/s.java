// Stand-in for the update-check SDK of the porter's site, which is not in the repo. It has no
// update server to ask here, so the check always fails; Entry catches and logs that.
package io.avm.r7;

import android.app.Activity;

public final class s {
    public static void g(Activity activity) {
        throw new IllegalStateException("update server can't be reached");
    }
}
