/*
 * Runs the help and information screens as a signed-in user. It covers the drawer's Help with its
 * phone, email and FAQ links, About with the version and terms, and the privacy link on
 * registration. It also covers salon suggestions sent to the test server and a news deep link
 * opening its message. Tests tap views, take the next started screen with follow and wait for
 * loads to finish. They then check shown text, intent data and what the server received. Fragment
 * changes are forced through with executePendingTransactions before their views are read.
 */
package com.beldavex.mobile.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.beldavex.mobile.AppTestCase;
import com.beldavex.mobile.BaseFragment;
import com.beldavex.mobile.LaunchActivity;
import com.beldavex.mobile.R;
import com.beldavex.mobile.RegisterActivity;
import com.beldavex.mobile.SuggestSalonActivity;
import com.beldavex.mobile.SuggestSalonConfirmationActivity;
import com.beldavex.mobile.filter.SelectSuburbsActivity;
import com.beldavex.mobile.messaging.PushMessageActivity;

import org.json.JSONObject;
import org.junit.Test;

public class HelpJobsTest extends AppTestCase {

    /** The drawer's Help: call, email, and the FAQ with its answers. */
    @Test
    public void helpCallsEmailsAndAnswersFaq() throws Exception {
        Activity help = openFromDrawer(homeFromLauncher("jane@example.com", "secret123"), 8);
        click(help, R.id.link_phone);
        // The phone link starts an intent whose data is a tel: URI; getNextStartedActivity removes
        // that intent, so the email check reads the one after it.
        assertEquals(Uri.parse("tel:0800555010"), shadowOf(help).getNextStartedActivity().getData());
        click(help, R.id.link_email);
        assertEquals(Uri.parse("mailto:help@contact.example"), shadowOf(help).getNextStartedActivity().getData());

        click(help, R.id.link_faq);
        Activity faq = follow(help);
        ListView questions = faq.findViewById(R.id.faq_list_view);
        waitFor("questions", () -> questions.getAdapter() != null);
        // The FAQ lists five questions, and position 1, the second, is the cancellation question
        // opened below.
        assertEquals(5, questions.getAdapter().getCount());
        assertEquals("Can I cancel?", questions.getAdapter().getItem(1));
        // A click at position 1 with no row view; the answer is shown by a fragment transaction,
        // which executePendingTransactions runs at once rather than leaving it queued.
        questions.performItemClick(null, 1, 1);
        faq.getFragmentManager().executePendingTransactions();
        assertEquals("Can I cancel?\nContact the salon at least 24 hours before your appointment.\n", texts(faq.findViewById(R.id.fragment)));
        // Back returns to the questions.
        faq.onBackPressed();
        faq.getFragmentManager().executePendingTransactions();
        // Finding the question list again means the questions are back on screen once the back
        // step has run.
        assertTrue(faq.findViewById(R.id.faq_list_view) != null);
    }

    /** The drawer's About shows the version and opens the terms; registering links the privacy policy. */
    @Test
    public void aboutTermsAndPrivacyPolicy() throws Exception {
        Activity about = openFromDrawer(homeFromLauncher("jane@example.com", "secret123"), 9);
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.version)).getText().toString());
        click(about, R.id.terms);
        Activity terms = follow(about);
        TextView termsView = terms.findViewById(R.id.terms);
        // The terms load after the screen opens, so the test waits until the text starts with the
        // expected heading and first line.
        waitFor("terms", () -> termsView.getText().toString().startsWith("Terms and Conditions\n\nBookings are made with the salon."));

        Activity register = start(RegisterActivity.class, new Intent(context(), RegisterActivity.class));
        Spanned label = (Spanned) ((TextView) register.findViewById(R.id.privacy_label)).getText();
        // The privacy label's text is a Spanned holding LinkSpan objects; the first one is clicked
        // directly, with a null view, in place of a tap on the text.
        label.getSpans(0, label.length(), BaseFragment.LinkSpan.class)[0].onClick(null);
        Activity privacy = follow(register);
        TextView policy = privacy.findViewById(R.id.policy);
        waitFor("policy", () -> policy.getText().toString().startsWith("Privacy Policy\n\nWe keep your name"));
    }

    /** Suggesting a salon from the salon list sends it to the server and confirms. */
    @Test
    public void suggestSalonIsSentAndConfirmed() throws Exception {
        signIn("jane@example.com", "secret123");
        Activity suggest = start(SuggestSalonActivity.class, new Intent(context(), SuggestSalonActivity.class).putExtra("CategoryId", 0));
        ((EditText) suggest.findViewById(R.id.message)).setText("  Glow Bar Mt Eden ");
        click(suggest, R.id.submit_button);
        // The suggestion is sent in the background; a queued confirmation intent marks the send as
        // done, and peek leaves that intent for follow.
        waitFor("the confirmation", () -> shadowOf(suggest).peekNextStartedActivity() != null);
        assertTrue(suggest.isFinishing());
        JSONObject sent = server.suggestions().get(0);
        // The name was typed with leading and trailing spaces, and the server receives it trimmed.
        assertEquals("Glow Bar Mt Eden", sent.getString("name"));
        assertEquals(1, sent.getInt("region_id"));
        Activity confirm = follow(suggest);
        assertEquals(SuggestSalonConfirmationActivity.class, confirm.getClass());
        assertEquals(context().getString(R.string.suggest_salon_confirm), ((TextView) confirm.findViewById(R.id.confirmation_message)).getText().toString());
        click(confirm, R.id.ok_button);
        // OK sets RESULT_OK and closes the confirmation screen.
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());
        assertTrue(confirm.isFinishing());
    }

    /** A suggestion made from the area picker of a filter with a category carries that category. */
    @Test
    public void suggestionFromAreaPickerKeepsFilterCategory() throws Exception {
        signIn("jane@example.com", "secret123");
        // The category is held as the string "4"; the check below reads it with getInt, which
        // accepts a number or a numeric string, so either form passes.
        JSONObject filters = new JSONObject().put("RegionId", 1).put("CategoryId", "4");
        Activity areas = start(SelectSuburbsActivity.class, new Intent(context(), SelectSuburbsActivity.class)
                .putExtra("Districts", "[]").putExtra("Filters", filters.toString()));
        click(areas, R.id.suggest_salon_button);
        Activity suggest = follow(areas);
        ((EditText) suggest.findViewById(R.id.message)).setText("Brow Studio");
        click(suggest, R.id.submit_button);
        waitFor("the confirmation", () -> shadowOf(suggest).peekNextStartedActivity() != null);
        // The category from the area picker's filter reaches the server with the suggestion.
        assertEquals(4, server.suggestions().get(0).getInt("category_id"));

        // Areas that could not be loaded say so.
        server.stop();
        start(SelectSuburbsActivity.class, new Intent(context(), SelectSuburbsActivity.class)
                .putExtra("Districts", "[]").putExtra("Filters", filters.toString()));
        // With the server stopped the area load fails, and a dialog titled with the whoops string
        // is shown.
        assertEquals(context().getString(R.string.whoops), dialogTitle());
    }

    /** A news link shows the message, and its button follows the message's link. */
    @Test
    public void newsLinkShowsMessageAndFollowsItsLink() throws Exception {
        signIn("jane@example.com", "secret123");
        // setPackage ties the view intent to this app's own package.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("beldavex://news?id=2")).setPackage(context().getPackageName());
        Activity launch = start(LaunchActivity.class, link);
        // The launch screen starts the message screen after loading, so the wait ends once an
        // intent is queued.
        waitFor("the message", () -> shadowOf(launch).peekNextStartedActivity() != null);
        Activity news = follow(launch);
        assertEquals(PushMessageActivity.class, news.getClass());
        assertEquals("Summer nails are here", news.getTitle().toString());
        // The message body is checked as the data last loaded into the WebView.
        assertEquals("$5 off gel manicures with code NAILS5.", shadowOf((WebView) news.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data);
        assertEquals("Find a time", ((TextView) news.findViewById(R.id.button)).getText().toString());
        click(news, R.id.button);
        Intent open = shadowOf(news).getNextStartedActivity();
        assertEquals(LaunchActivity.class.getName(), open.getComponent().getClassName());
        // The button opens the launch screen with the message's availability link, and the message
        // screen finishes.
        assertEquals(Uri.parse("beldavex://availability?filter_id=1"), open.getData());
        assertTrue(news.isFinishing());
    }
}
