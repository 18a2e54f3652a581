/*
 * Wallet screen; index 2 lets the base activity start a WalletFlow when the intent names one.
 */
package id.biz.satset.driver.ui;

public final class ComposeWalletActivity extends StoryboardAccountActivity {
    @Override protected int screen() { return 2; }
}
