// Stand-in for the Branch SDK's BranchApp (remote link service; starts the local Branch stand-in).
package io.branch.referral;

import android.app.Application;

public class BranchApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Branch.getAutoInstance(this);
    }
}
