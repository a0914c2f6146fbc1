/*
 * Walks the Inspiration flow from the launcher: the article list, one article's sections, its
 * video fragment, its instant-book services, a related article passed back to the list, and the
 * guides list. The window is measured and laid out at a fixed 1080 by 1920 before any list text is
 * read. Intents the screens start are inspected rather than run, except where follow is called.
 */
package com.beldavex.mobile.inspiration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.beldavex.mobile.AppTestCase;
import com.beldavex.mobile.LaunchActivity;
import com.beldavex.mobile.R;
import com.beldavex.mobile.service.ServiceDetailActivity;

import org.junit.Test;

public class InspirationJobsTest extends AppTestCase {

    /** The drawer's Inspiration, an article with its sections, video, instant-book services and related articles. */
    @Test
    public void articleListOpensArticleWithSectionsVideoServicesAndRelated() throws Exception {
        // Drawer item 3 opens Inspiration, as the list contents that follow confirm.
        Activity inspiration = openFromDrawer(homeFromLauncher("jane@example.com", "secret123"), 3);
        RecyclerView list = inspiration.findViewById(R.id.recycler_view);
        waitFor("articles", () -> list.getAdapter().getItemCount() > 0);
        // Laying out the window lets the RecyclerView create its child views. texts and
        // getChildAt(0) need those views.
        layout(inspiration);
        assertEquals("Five looks for summer\nFresh cuts and colour for the warm months.\n#summerhair\n"
                + "Nails that last\nHow to keep gel polish perfect.\n#nails\n", texts(list));
        list.getChildAt(0).performClick();
        // Peeking keeps the intent queued for follow, and the copy kept here later identifies the
        // request when the article's result is handed back.
        Intent open = shadowOf(inspiration).peekNextStartedActivity();
        Activity article = follow(inspiration);
        // Waits for the related articles, then lays out again so every section has views before
        // its text is read.
        waitFor("article", () -> texts(article.findViewById(R.id.more_articles)).length() > 0);
        layout(article);
        String shown = texts(article.findViewById(R.id.fragment));
        assertTrue(shown, shown.startsWith("Five looks for summer\nFresh cuts and colour for the warm months.\n#summerhair\n"
                + "Soft layers\nLayers keep long hair light.\nFind a stylist\nWatch: the perfect blow-dry\nOur stylist shows how.\n"
                + "Book a summer cut\nWomen's cut & blow-dry\nKowhai Hair Studio\n"));
        assertTrue(shown, shown.endsWith("Nails that last\nGuide: choosing a colour\n"));

        // A section's call to action follows its app link.
        article.findViewById(R.id.section_cta).performClick();
        // get, unlike peek, removes the intent, so the later getNextStartedActivity checks see
        // only starts made after this one.
        Intent cta = shadowOf(article).getNextStartedActivity();
        assertEquals(LaunchActivity.class.getName(), cta.getComponent().getClassName());
        assertEquals("beldavex://salons", cta.getDataString());

        // The video section plays its video through the YouTube player.
        Fragment video = ((FragmentActivity) article).getSupportFragmentManager().findFragmentById(R.id.fragment).getChildFragmentManager().getFragments().get(0);
        assertEquals("blowdry2019", video.getArguments().getString("VideoId"));
        video.getView().performClick();

        // An instant-book service opens its detail with its first time.
        ViewGroup services = article.findViewById(R.id.instant_books);
        // Child 1 of instant_books is the card for service 101.
        services.getChildAt(1).performClick();
        Intent service = shadowOf(article).getNextStartedActivity();
        assertEquals(ServiceDetailActivity.class.getName(), service.getComponent().getClassName());
        assertEquals(101, service.getIntExtra("ServiceId", 0));
        // Any positive Availability_id passes, because its exact value is not fixed by the test.
        assertTrue(service.getIntExtra("Availability_id", 0) > 0);

        // A related article comes back to the list, which opens it.
        ((ViewGroup) article.findViewById(R.id.more_articles)).getChildAt(0).performClick();
        // The article passes its result back to the list, and the list starts the next article.
        // The first related entry gives ArticleId 2.
        shadowOf(inspiration).receiveResult(open, shadowOf(article).getResultCode(), shadowOf(article).getResultIntent());
        Intent next = shadowOf(inspiration).getNextStartedActivity();
        assertEquals(InspirationArticleActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("ArticleId", 0));

        // The guides are the articles of type 1.
        shadowOf(inspiration).clickMenuItem(R.id.menu_guides);
        Activity guides = follow(inspiration);
        RecyclerView guideList = guides.findViewById(R.id.recycler_view);
        waitFor("guides", () -> guideList.getAdapter().getItemCount() > 0);
        assertEquals(3, guideList.getAdapter().getItemCount());
        layout(guides);
        assertTrue(texts(guideList).startsWith("Guide: choosing a colour\n"));
    }

    /**
     * Measures the decor view at exactly 1080 by 1920 pixels and lays it out at the origin, so the
     * views get sizes without a real window.
     */
    static void layout(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
    }
}
