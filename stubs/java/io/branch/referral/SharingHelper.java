// Stand-in for the Branch SDK's SharingHelper (remote link service; not available here).
package io.branch.referral;

public class SharingHelper {
    public enum SHARE_WITH {
        FACEBOOK, EMAIL, MESSAGE, TWITTER, WHATS_APP
    }
}
