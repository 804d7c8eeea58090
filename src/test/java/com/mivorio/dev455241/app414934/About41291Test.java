/*
 * Robolectric tests for the About41291 screen. The first checks that the name, title and
 * description come from string resources, and that only link icons backed by a non-empty string
 * are shown. The second taps the website link twice. With no app able to handle it, the tap must
 * start nothing and show a toast. After a fake browser is registered, the same tap must start a
 * VIEW intent for the exact URL.
 */
package com.mivorio.dev455241.app414934;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class About41291Test {

    @Test
    public void showsItsTextsAndOnlyTheLinksThatAreSet() {
        // setupActivity creates, starts and resumes the activity, so the views already hold their
        // final text.
        About41291 about = Robolectric.setupActivity(About41291.class);
        assertEquals(about.getString(R.string.About41291_name), ((TextView) about.findViewById(R.id.name)).getText().toString());
        assertEquals(about.getString(R.string.About41291_title), ((TextView) about.findViewById(R.id.title)).getText().toString());
        TextView description = (TextView) about.findViewById(R.id.description);
        assertEquals(View.VISIBLE, description.getVisibility());
        // The description must arrive as rendered text with no literal "<b>" left over from the
        // markup.
        assertEquals(false, description.getText().toString().contains("<b>"));
        // The website icon is visible because its link string is set.
        assertEquals(View.VISIBLE, about.findViewById(R.id.aboutUsWebsite).getVisibility());
        // An empty link string leaves its icon as the layout has it.
        assertEquals(View.GONE, about.findViewById(R.id.aboutUsFacebook).getVisibility());
    }

    @Test
    public void aLinkTapOpensTheUrlOrToastsWhenNoAppTakesIt() {
        About41291 about = Robolectric.setupActivity(About41291.class);
        String url = about.getString(R.string.About41291_website);

        about.findViewById(R.id.aboutUsWebsite).performClick();
        // No activity matches the link yet, so nothing is started.
        assertNull(shadowOf(about).getNextStartedActivity());
        // Instead the click shows the failed_to_open_url toast with the URL formatted into it.
        assertEquals(about.getString(R.string.failed_to_open_url, url), ShadowToast.getTextOfLatestToast());

        // A fake activity whose filter accepts ACTION_VIEW on https. It also lists DEFAULT, the
        // category that startActivity requires for implicit intents, so the link now resolves.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("https");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(about.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(about.getPackageManager()).addIntentFilterForActivity(browser, filter);

        about.findViewById(R.id.aboutUsWebsite).performClick();
        // The second tap must start a VIEW intent whose data is the website string parsed
        // unchanged.
        Intent started = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse(url), started.getData());
    }
}
