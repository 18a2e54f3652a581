/*
 * Detail screen for one notice: after the shared setup for screen 0, it passes the JSON snapshot
 * string that openNotice put in the intent to HomeBanner.announcementPage.
 */
package id.biz.satset.driver.ui;

import android.os.Bundle;

import id.biz.satset.common.HomeBanner;

public final class ComposeNotificationDetailActivity extends StoryboardAccountActivity {
    @Override protected int screen() { return 0; }
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HomeBanner.announcementPage(this,
                getIntent().getStringExtra("snapshot"));
    }
}
