/*
 * Order history screen; index 1 also makes the base activity poll orders on each resume.
 */
package id.biz.satset.driver.ui;

public final class ComposeOrderHistoryActivity extends StoryboardAccountActivity {
    @Override protected int screen() { return 1; }
}
