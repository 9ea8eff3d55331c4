/*
 * Drives the soft-update flow under Robolectric against the answers of the TestServer rule. It
 * covers a check started from the settings page, the launch-time check with its day cycle and
 * daily count kept in SPHelperTemp, a download through the system DownloadManager that ends in an
 * install intent, a package already on disk, and the app's own download retrying until it fails.
 * SoftUpdate and PopManager keep their flags, dialog and download state in shared static fields.
 * For that reason setUp puts each test in the same starting place, and tearDown dismisses the
 * dialog and resets every field. Most tests start an activity, wait on the main looper for the
 * dialog, tap inside its decor view, then read SPHelperTemp, shadowed system services or
 * SoftUpdate's state.
 */
package com.torbedor.eva.mine.ui.softupdate

import android.app.DownloadManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.core.content.FileProvider
import com.torbedor.app.account.api.account
import com.torbedor.app.net.TestServer
import com.torbedor.app.net.idleUntil
import com.torbedor.base.EvaActivity
import com.torbedor.base.pop.PopManager
import com.torbedor.base.router.mine
import com.torbedor.eva.mine.startAsAVisitor
import com.torbedor.eva.mine.entity.SoftUpdateBean
import com.torbedor.eva.mine.impl.R
import com.torbedor.eva.mine.tap
import com.torbedor.eva.mine.ui.activity.SettingActivity
import com.torbedor.eva.mine.viewWithText
import com.torbedor.utils.DATE
import com.torbedor.utils.TestActivities
import com.torbedor.utils.db.SPHelperTemp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SoftUpdateTest {
    @get:Rule
    val server = TestServer()

    @get:Rule
    val activities = TestActivities()

    /**
     * The application, whose shadow records started activities and gives the DownloadManager and
     * NotificationManager services the tests inspect.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * One day in milliseconds, 86,400,000; subtracting n of these from now puts the first showing
     * n days back.
     */
    private val day = 24 * 60 * 60 * 1000L

    @Before
    fun setUp() {
        startAsAVisitor()
        // Marks the main page as shown, no small-amount notice up and the soft-update pop not yet
        // done, so each test's pop checks begin from the same PopManager state.
        PopManager.hasShowMainPage = true
        PopManager.isSmallAmountNotifyShowing = false
        PopManager.setSoftUpdatePopDone(false)
    }

    @After
    fun tearDown() {
        // The dialog is dismissed and the looper idled before the flags are reset, so the work its
        // dismissal posts runs before the static state below is put back.
        SoftUpdate.dialog?.dismiss()
        shadowOf(Looper.getMainLooper()).idle()
        // SoftUpdate's request and download flags and states outlive a single test, so they are
        // returned to their idle values here.
        SoftUpdate.isRequesting.set(false)
        SoftUpdate.isDownloading.set(false)
        SoftUpdate.currentDownloadState = SoftUpdate.DownloadState.IDLE
        SoftUpdate.currentDownloadType = SoftUpdate.DownloadType.NONE
        PopManager.hasShowMainPage = false
        // FileProvider keeps an authority's roots for the process, but each test has its own files folder
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * The root view of the shown update dialog; the !! calls throw if there is no dialog or
     * window, so callers first wait for isUpdateDialogIsShowing.
     */
    private fun dialogView(): View = SoftUpdate.dialog!!.window!!.decorView

    /** Like idleUntil, with the looper's clock moving on: the launch dialog comes a second after the answer. */
    private fun idleOnUntil(done: () -> Boolean) = idleUntil {
        // Each poll moves the clock 200 ms, so five polls cover the one-second delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        done()
    }

    @Test
    fun checkFromSettingsShowsTheServersUpdate() {
        val page = activities.start(SettingActivity::class.java)
        tap(viewWithText(page.window.decorView, "检查更新").parent as View)
        // idleUntil runs the looper until the server's answer has put the dialog up.
        idleUntil { SoftUpdate.isUpdateDialogIsShowing() }

        val dialog = dialogView()
        assertEquals("Faster start, a new theater tab.", dialog.findViewById<TextView>(R.id.tv_update_content).text.toString())
        // in the app stores (app_store_ready 2), and not forced: it can be closed
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.tv_update_market).visibility)
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.iv_close).visibility)
        // Closing must both hide the dialog and mark the soft-update pop as done in PopManager.
        dialog.findViewById<View>(R.id.iv_close).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(SoftUpdate.isUpdateDialogIsShowing())
        assertTrue(PopManager.isSoftUpdatePopDone())
    }

    @Test
    fun launchDialogShowsOnTheDaysOfItsCycleUpToItsDailyLimit() {
        val page = activities.start(EvaActivity::class.java)
        // These keys are written directly: the first lets the test place the update's first
        // showing days in the past, and the second holds how many times it has shown today.
        val firstShown = SoftUpdate.SP_KEY_SHOW_UPDATE_TIME_ + 2
        val shownToday = SoftUpdate.SP_KEY_SHOW_UPDATE_DATE_ + DATE.currDate()
        // Counts calls of the launch callback; each check must call it exactly once, either at
        // once when it skips or when its dialog closes.
        var completed = 0

        // first shown yesterday: today is day 2, not in the cycle "1,3"
        SPHelperTemp.getInstance().setLong(firstShown, System.currentTimeMillis() - day)
        mine().checkUpdateOnLaunchWithCallback(page.mViewTrack) { completed++ }
        idleOnUntil { completed == 1 }
        assertFalse(SoftUpdate.isUpdateDialogIsShowing())
        assertTrue(PopManager.isSoftUpdatePopDone())

        // day 3: shown, counted, and the launch goes on only once it is closed
        SPHelperTemp.getInstance().setLong(firstShown, System.currentTimeMillis() - 2 * day)
        // Each check starts with the pop not done again, as in setUp.
        PopManager.setSoftUpdatePopDone(false)
        mine().checkUpdateOnLaunchWithCallback(page.mViewTrack) { completed++ }
        idleOnUntil { SoftUpdate.isUpdateDialogIsShowing() }
        // Showing the dialog raised today's count from 0 to 1, while completed still at 1 shows
        // the callback waits for the close.
        assertEquals(1, SPHelperTemp.getInstance().getInt(shownToday, 0))
        assertEquals(1, completed)
        dialogView().findViewById<View>(R.id.iv_close).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, completed)

        // the day's limit (max_pop_limit 2) reached: not shown
        SPHelperTemp.getInstance().setInt(shownToday, 2)
        PopManager.setSoftUpdatePopDone(false)
        mine().checkUpdateOnLaunchWithCallback(page.mViewTrack) { completed++ }
        idleOnUntil { completed == 3 }
        assertFalse(SoftUpdate.isUpdateDialogIsShowing())
    }

    @Test
    fun systemDownloadIsInstalledThroughTheFileProvider() {
        val page = activities.start(EvaActivity::class.java)
        SoftUpdate.requestSoftUpdate(page.mViewTrack, true, null)
        idleUntil { SoftUpdate.isUpdateDialogIsShowing() }
        tap(dialogView().findViewById(R.id.tv_update_now))
        // not forced: the dialog goes and the download goes on in the background
        assertFalse(SoftUpdate.isUpdateDialogIsShowing())

        // The id of the enqueued system download is kept under SP_DOWNLOAD_ID, and the shadow
        // DownloadManager returns the request for that id.
        val id = SPHelperTemp.getInstance().getLong(SoftUpdate.SP_DOWNLOAD_ID, 0)
        val request = shadowOf(shadowOf(app.getSystemService(DownloadManager::class.java)).getRequest(id))
        assertEquals(server.baseUrl + "/download/shortplay-2.apk", request.uri.toString())
        // the system downloads the server's bytes to where it was asked to
        val apk = File(request.destination.path!!)
        assertEquals("shortplay-2_v2.apk", apk.name)
        // The test plays the system's part: it fetches the APK from the test server, writes it to
        // the destination and marks the request successful, which lets the app go on to install.
        apk.writeBytes(URL(request.uri.toString()).readBytes())
        request.status = DownloadManager.STATUS_SUCCESSFUL

        // The install intent comes only after the app sees the finished download, so the test
        // waits for a started activity.
        idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The APK is shared as a content URI under the fileprovider authority and its update_apk
        // path, not as a file path; this is why tearDown clears FileProvider's cached roots.
        assertEquals("content://com.torbedor.app.shortvideo.fileprovider/update_apk/shortplay-2_v2.apk", install.data.toString())
        assertEquals(SoftUpdate.DownloadState.SUCCESS, SoftUpdate.currentDownloadState)
    }

    @Test
    fun aValidPackageAlreadyDownloadedIsInstalledOnEveryTap() {
        val page = activities.start(EvaActivity::class.java)
        // Puts a file where SoftUpdate looks for this name and tells the shadow package manager it
        // is an archive with versionCode 2, the same version the bean offers.
        val apk = File(SoftUpdate.getApkFilePath(page, "shortplay-2_v2.apk")).apply { parentFile!!.mkdirs(); writeText("apk") }
        shadowOf(app.packageManager).setPackageArchiveInfo(apk.path, PackageInfo().apply { versionCode = 2 })
        val update = SoftUpdateBean(version_code = 2, max_pop_limit = 1, pop_cycle = "1", update_url = server.baseUrl + "/download/shortplay-2.apk", file_name = "shortplay-2.apk")
        // The second round checks that the same file leads to an install intent again when the
        // dialog is shown anew.
        repeat(2) {
            assertTrue(SoftUpdate.showUpdateDialog(update, true, null))
            shadowOf(Looper.getMainLooper()).idle()
            tap(dialogView().findViewById(R.id.tv_update_now))
            // Reading nextStartedActivity takes the intent off the queue, so each round sees only
            // its own intent.
            assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity?.action)
        }
    }

    @Test
    fun ownDownloadRetriesThenReportsTheFailure() {
        val page = activities.start(EvaActivity::class.java)
        // no DownloadManager on this device: the app downloads through its own HTTP layer
        Shadow.extract<ShadowContextImpl>(page.baseContext).removeSystemService(Context.DOWNLOAD_SERVICE)
        // An address the test server has no file for, so every try fails.
        val missing = SoftUpdateBean(
            version_code = 2, max_pop_limit = 1, pop_cycle = "1",
            update_url = server.baseUrl + "/download/missing.apk", file_name = "missing.apk"
        )
        assertTrue(SoftUpdate.showUpdateDialog(missing, true, null))
        shadowOf(Looper.getMainLooper()).idle()
        // Taken just before the tap, to measure the time all the tries take.
        val started = System.currentTimeMillis()
        tap(dialogView().findViewById(R.id.tv_update_now))

        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Reads the text of notification 1101, the one this download posts, or null once it is
        // cancelled.
        fun text() = notifications.getNotification(1101)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()
        assertEquals("正在下载新版本", text())
        // idleUntil is given 10_000 here, which leaves room for the 2000 + 4000 ms of pauses
        // between the three tries.
        idleUntil(10_000) { text() == "下载失败" }
        // three tries, 2 s and then 4 s apart
        assertTrue(System.currentTimeMillis() - started >= 6000)
        // The name is file_name with _v and the version added before .apk: missing.apk becomes
        // missing_v2.apk, just as shortplay-2.apk became shortplay-2_v2.apk. The failed download
        // must leave no such file.
        assertFalse(File(SoftUpdate.getApkFilePath(page, "missing_v2.apk")).exists())

        // After three more seconds of looper time, the failure notification is gone, a toast shows
        // the same text and isDownloading is false again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertNull(notifications.getNotification(1101))
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast())
        assertFalse(SoftUpdate.isDownloading.get())
    }
}
