/*
 * Builds an About screen whose content comes entirely from string resources: onCreate fills the
 * name, title and description views and wires each social icon to open its resource URL. A text or
 * link is only shown when its string is non-empty and its view exists in the layout, so the
 * content can be changed without touching code. Each icon tap goes through openUrl, which tells
 * web URLs apart from other URLs and shows a toast when nothing can open them. After the views are
 * set up, an ad is loaded into the content ad container, and the same load runs again when the
 * base class signals a delayed ad load.
 */
package com.mivorio.dev455241.app414934;

import android.content.ActivityNotFoundException;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class About41291 extends MivorioActivity {
    int appId = -1;
    private int pendingId = -1;
    /**
     * Static, so every instance of this screen shares one checker.
     */
    private static MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();

    /**
     * Sends non-web URLs straight to IntentHelper.openUrl and turns a missing handler into a short
     * toast. Web URLs go through openUrlIfResolvable, and only a false result from it produces the
     * failure toast.
     */
    public final void openUrl(String url) {
        if (!IntentHelper.isWebUrl(url)) {
            try {
                IntentHelper.openUrl(this, url);
            }
            catch (ActivityNotFoundException anfe) {
                Toast.makeText(this, R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
        }
        else if (!IntentHelper.openUrlIfResolvable(this, url)) {
            // The failing URL is passed as a format argument, so the toast shows exactly what was
            // tapped.
            Toast.makeText(this, getString(R.string.failed_to_open_url, url), Toast.LENGTH_SHORT).show();
        }
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    // ++ Activity initializer ++

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.About41291_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "About";
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isParentReachable() {
        // Delegates to the shared checker, passing this activity and the "material" key.
        return reachabilityChecker.isReachable(this, "material");
    }

    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        // Loaded fresh from resources on each call, so the array can be edited without touching
        // code.
        return res.getStringArray(R.array.activity_000_classes);
    }

    // ++ Activity creator and options menu ++

    protected void setContentView() {
        setContentView(R.layout.about_us_main);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs right after the base onCreate and before any view is filled in.
        ThemeHelper.applyTheme(this);
        // -1 marks the app id as not yet resolved. The id is looked up only while it is still
        // -1, so a value set before onCreate is kept.
        if (appId == -1) {
            appId = AppIdProvider.getId(this);
        }

        setToolbarTitle(R.string.About41291_activity_title);

        // Name
        TextView nameTextView = findViewById(R.id.name);
        if (nameTextView != null) {
            String textName = getString(R.string.About41291_name);
            if (!textName.equals("")) {
                nameTextView.setText(textName);
                nameTextView.setVisibility(View.VISIBLE);
            }
        }

        // Title
        TextView titleTextView = findViewById(R.id.title);
        if (titleTextView != null) {
            String textTitle = getString(R.string.About41291_title);
            if (!textTitle.equals("")) {
                titleTextView.setText(textTitle);
                titleTextView.setVisibility(View.VISIBLE);
            }
        }

        // Description
        TextView descriptionTextView = findViewById(R.id.description);
        if (descriptionTextView != null) {
            String textDescription = getString(R.string.About41291_description);
            if (!textDescription.equals("")) {
                // Only the description is parsed as HTML, so markup in that string is rendered
                // while the name and title appear as literal text.
                descriptionTextView.setText(Html.fromHtml(textDescription));
                descriptionTextView.setVisibility(View.VISIBLE);
            }
        }

        // Social
        RelativeLayout socialLayout = findViewById(R.id.buttonLayout);

        // Every icon below is looked up only when this container exists. Without it, no link is
        // wired, even if its string is set.
        if (socialLayout != null) {

            // Facebook
            ImageView facebookImageView = findViewById(R.id.aboutUsFacebook);
            if (facebookImageView != null) {
                final String facebookUrl = getString(R.string.About41291_facebook);
                if (!facebookUrl.equals("")) {
                    // Each link that is present makes the container visible. One non-empty link is
                    // enough to show the row, and if every link is empty the container keeps its
                    // layout visibility.
                    socialLayout.setVisibility(View.VISIBLE);
                    facebookImageView.setVisibility(View.VISIBLE);
                    facebookImageView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            // The listener captures the final local, so a tap opens the URL read
                            // during onCreate and not a later value.
                            openUrl(facebookUrl);
                        }
                    });
                }
            }

            // Twitter
            ImageView twitterImageView = findViewById(R.id.aboutUsTwitter);
            if (twitterImageView != null) {
                final String twitterUrl = getString(R.string.About41291_twitter);
                if (!twitterUrl.equals("")) {
                    socialLayout.setVisibility(View.VISIBLE);
                    twitterImageView.setVisibility(View.VISIBLE);
                    twitterImageView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            openUrl(twitterUrl);
                        }
                    });
                }
            }

            // LinkedIn
            ImageView linkedinImageView = findViewById(R.id.aboutUsLinkedIn);
            if (linkedinImageView != null) {
                final String linkedinUrl = getString(R.string.About41291_linkedin);
                if (!linkedinUrl.equals("")) {
                    socialLayout.setVisibility(View.VISIBLE);
                    linkedinImageView.setVisibility(View.VISIBLE);
                    linkedinImageView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            openUrl(linkedinUrl);
                        }
                    });
                }
            }

            // GooglePlus
            ImageView googleplusImageView = findViewById(R.id.aboutUsGooglePlus);
            if (googleplusImageView != null) {
                final String googleplusUrl = getString(R.string.About41291_googleplus);
                if (!googleplusUrl.equals("")) {
                    socialLayout.setVisibility(View.VISIBLE);
                    googleplusImageView.setVisibility(View.VISIBLE);
                    googleplusImageView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            openUrl(googleplusUrl);
                        }
                    });
                }
            }

            // Website
            ImageView websiteImageView = findViewById(R.id.aboutUsWebsite);
            if (websiteImageView != null) {
                final String websiteUrl = getString(R.string.About41291_website);
                if (!websiteUrl.equals("")) {
                    socialLayout.setVisibility(View.VISIBLE);
                    websiteImageView.setVisibility(View.VISIBLE);
                    websiteImageView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            openUrl(websiteUrl);
                        }
                    });
                }
            }
        }

        // Loads an ad into the content ad container as the last step of creation, after the views
        // are filled in.
        AdLoader.load(this, findViewById(R.id.contentAdLayout));
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onResume() {
        super.onResume();
    }

    protected void onPause() {
        super.onPause();
    }

    protected void onStop() {
        super.onStop();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Calls the base handling first, then loads into the same container that onCreate uses.
     */
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.load(this, findViewById(R.id.contentAdLayout));
    }
}
