package id.biz.satset.driver.ui

import androidx.compose.runtime.Composer

/**
 * Holds the five values so autoBoostContent can be run again with them and a new composer.
 */
class ComposeAutoBoostActivityKtExternalSyntheticLambda6(
    val firstText: String,
    val secondText: String,
    val thirdText: String,
    val flag: Boolean,
    val number: Long,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        autoBoostContent(firstText, secondText, thirdText, flag, number, composer, changed)
    }
}
