/*
 * Covers three app rules. An update is due when it was never answered or was last seen a day ago.
 * Only an apk name with a newer version shows a new dialog. An analytics call for an unknown
 * campaign ends in Status.ERROR.
 */
package supe.rgra.casino

import com.pixplicity.easyprefs.library.Prefs
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.shadows.ShadowDialog
import supe.rgra.casino.data.MyViewModel
import supe.rgra.casino.utils.Status
import supe.rgra.casino.utils.isTimeToUpdate

class RulesTest : AppTest() {
    @Test
    fun updateIsDueWhenNeverAnsweredOrADayAgo() {
        // No stored last_seen_time means due, a time of now means not due, and now minus one day
        // is due again.
        assertTrue(isTimeToUpdate())
        Prefs.putLong("last_seen_time", System.currentTimeMillis())
        assertFalse(isTimeToUpdate())
        Prefs.putLong("last_seen_time", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1))
        assertTrue(isTimeToUpdate())
    }

    @Test
    fun onlyANewerVersionInTheApkNameOffersTheUpdate() {
        val activity = startMain().get()
        // The dialog present after startup is the baseline; an older version and a name without a
        // version must leave it the latest.
        val shown = ShadowDialog.getLatestDialog()
        activity.detectUpdate("apk_version=supergra-5_36_19.apk")
        activity.detectUpdate("apk_version=supergra.apk")
        assertSame(shown, ShadowDialog.getLatestDialog())
        activity.detectUpdate("apk_version=supergra-5_36_20.apk")
        assertNotSame(shown, ShadowDialog.getLatestDialog())
    }

    @Test
    fun backendErrorAnswerIsAnError() {
        // The backend answers 404 for a campaign missing from its campaigns, which the view model
        // must turn into ERROR, so the test waits for it instead of reading at once.
        val viewModel = MyViewModel(GlobalContext.get().get())
        viewModel.analytics(hashMapOf("campaignUUID" to "unknown"))
        waitUntil { viewModel.analyticResponse.value?.status == Status.ERROR }
    }
}
