// Stand-in for the Branch SDK's BranchUniversalObject (remote link service; builds a link of the app's own scheme).
package io.branch.indexing;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import io.branch.referral.Branch;
import io.branch.referral.util.LinkProperties;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects content fields and metadata for generateShortUrl's link.
 */
public class BranchUniversalObject {
    public enum CONTENT_INDEX_MODE {
        PUBLIC, PRIVATE
    }

    private final Map<String, String> metadata = new LinkedHashMap<>();
    private String canonicalIdentifier;
    private String title;
    private String description;
    private String imageUrl;
    private CONTENT_INDEX_MODE indexMode = CONTENT_INDEX_MODE.PUBLIC;

    public BranchUniversalObject setCanonicalIdentifier(String canonicalIdentifier) {
        this.canonicalIdentifier = canonicalIdentifier;
        return this;
    }

    public BranchUniversalObject setTitle(String title) {
        this.title = title;
        return this;
    }

    public BranchUniversalObject setContentDescription(String description) {
        this.description = description;
        return this;
    }

    public BranchUniversalObject setContentImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
        return this;
    }

    public BranchUniversalObject setContentIndexingMode(CONTENT_INDEX_MODE indexMode) {
        this.indexMode = indexMode;
        return this;
    }

    public BranchUniversalObject addContentMetadata(String key, String value) {
        metadata.put(key, value);
        return this;
    }

    public void generateShortUrl(Context context, LinkProperties linkProperties,
                                 Branch.BranchLinkCreateListener callback) {
        Uri.Builder builder = new Uri.Builder().scheme("beldavex").authority("link");
        append(builder, "$canonical_identifier", canonicalIdentifier);
        append(builder, "$og_title", title);
        append(builder, "$og_description", description);
        append(builder, "$og_image_url", imageUrl);
        append(builder, "~channel", linkProperties.getChannel());
        append(builder, "~feature", linkProperties.getFeature());
        for (Map.Entry<String, String> entry : metadata.entrySet()) {
            append(builder, entry.getKey(), entry.getValue());
        }
        callback.onLinkCreate(builder.build().toString(), null);
    }

    private static void append(Uri.Builder builder, String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            builder.appendQueryParameter(key, value);
        }
    }
}
