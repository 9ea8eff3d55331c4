package com.torbedor.app.shortvideo

import android.app.Activity
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.bytedance.playerkit.player.playback.VideoView
import com.torbedor.app.net.HOST_PROPERTY
import com.torbedor.stub.server.AppServer
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.config.ConfigurationRegistry
import org.robolectric.shadows.ShadowToast

/**
 * Starts the app as Android would: the manifest's launcher activity, with the server stand-in
 * (stubs/server) on this machine and the host setting pointed at it. Not a test (`mvn test` skips
 * it); the README's start command runs it:
 *   mvn -q test -Dtest=LaunchApp [-Dtap=agree,tab_mine_container]
 * It prints every window's view tree with its texts (a VideoView's or WebView's: the URL it shows), then taps each
 * entry of -Dtap in turn (a view id's name or a shown text, topmost window first; "swipe" drags the feed on screen
 * up to its next page), printing the toast it brought and the screen after each; a page a tap opens starts over the
 * one before, which pauses, and one it closes ends. On x86-64 it draws the screen too (target/screen-<step>.png):
 * the native graphics runtime exists there.
 */
@RunWith(LaunchApp.Runner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class LaunchApp {
    class Runner(type: Class<*>) : RobolectricTestRunner(drawsOnThisMachine(type))

    @Test
    fun launch() {
        val server = AppServer().start()
        System.setProperty(HOST_PROPERTY, server.baseUrl)
        try {
            val app = RuntimeEnvironment.getApplication()
            val intent = app.packageManager.getLaunchIntentForPackage(app.packageName) ?: error("no launcher activity")
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<out Activity>
            pages += Robolectric.buildActivity(type, intent).setup().visible() to emptySet()
            println("=== application: ${app.javaClass.name}, launcher: ${type.name}, server: ${server.baseUrl}")
            settle()
            show("start")
            System.getProperty("tap").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }.forEach { name ->
                val toasts = ShadowToast.shownToastCount()
                if (name == "swipe") {
                    println("=== swipe")
                    swipe()
                } else {
                    val view = touchable().firstNotNullOfOrNull { find(it, name) }
                        ?: error("nothing to tap called \"$name\" on the screen")
                    println("=== tap $name")
                    view.performClick()
                }
                startStarted()
                settle(waitForPop = name != "swipe")
                endFinished()
                if (startStarted()) settle()
                if (ShadowToast.shownToastCount() > toasts) println("=== toast \"${ShadowToast.getTextOfLatestToast()}\"")
                show(name)
            }
        } finally {
            System.clearProperty(HOST_PROPERTY)
            server.close()
        }
    }

    /**
     * As a user looking at the screen: the main looper runs 3 s ahead in small steps (requests and
     * background work land); with nothing open over the page, up to a minute more, until a pop opens
     * (not after a swipe: a user going down a feed looks at each page a moment).
     */
    private fun settle(waitForPop: Boolean = true) {
        val looper = shadowOf(Looper.getMainLooper())
        repeat(30) {
            looper.idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        for (second in 1..57) {
            if (!waitForPop || windows().size > 1) return
            looper.idleFor(Duration.ofSeconds(1))
            Thread.sleep(20)
        }
    }

    /** The windows under the last page a tap opened. */
    private val covered = HashSet<View>()

    /** The started pages, the top one last, each with the windows it covered. */
    private val pages = ArrayList<Pair<ActivityController<out Activity>, Set<View>>>()

    /**
     * The activities the app started (pages a tap opened) start, as Android would start them, over
     * the windows before; the page below pauses and stops. True when one started.
     */
    @Suppress("UNCHECKED_CAST")
    private fun startStarted(): Boolean {
        val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: return false
        val type = next.component?.let { Class.forName(it.className) }
        if (type != null && Activity::class.java.isAssignableFrom(type)) {
            val under = WindowManagerGlobal.getInstance().windowViews.toSet() - covered
            covered += under
            val below = pages.last().first.pause()
            pages += Robolectric.buildActivity(type as Class<out Activity>, next).setup().visible() to under
            below.stop()
        }
        startStarted()
        return true
    }

    /** Pages on top that finished end, as Android would end them: the page and windows under them show again. */
    private fun endFinished() {
        while (pages.size > 1 && pages.last().first.get().isFinishing) {
            val (page, under) = pages.removeAt(pages.size - 1)
            page.pause()
            pages.last().first.restart().resume()
            page.stop().destroy()
            covered -= under
            settle()
        }
    }

    /** The shown windows, bottom first: the top activity's, then dialogs, then panels over them. */
    private fun windows(): List<View> =
        WindowManagerGlobal.getInstance().windowViews.filter { it.isShown && it !in covered }.sortedBy(::type)

    private fun type(window: View): Int = (window.layoutParams as? WindowManager.LayoutParams)?.type ?: 0

    /** The windows a tap can reach, topmost first: down to the first modal one (a dialog's, the activity's). */
    private fun touchable(): List<View> {
        val open = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
        val top = windows().asReversed()
        val modal = top.indexOfFirst { ((it.layoutParams as? WindowManager.LayoutParams)?.flags ?: 0) and open == 0 }
        return if (modal < 0) top else top.subList(0, modal + 1)
    }

    private fun find(v: View, name: String): View? {
        if (!v.isShown) return null
        if (idName(v) == name || (v as? TextView)?.text?.toString() == name) return clickable(v)
        if (v is ViewGroup) for (i in v.childCount - 1 downTo 0) find(v.getChildAt(i), name)?.let { return it }
        return null
    }

    /** As a user's finger: the vertical pager (a feed) on screen is dragged up past half a page, so it goes on to the next. */
    private fun swipe() {
        val feed = touchable().firstNotNullOfOrNull(::feed) ?: error("no feed to swipe on the screen")
        feed.beginFakeDrag()
        feed.fakeDragBy(-feed.height * 0.6f)
        feed.endFakeDrag()
    }

    private fun feed(v: View): ViewPager2? {
        if (!v.isShown || !v.getGlobalVisibleRect(Rect())) return null
        if (v is ViewPager2 && v.orientation == ViewPager2.ORIENTATION_VERTICAL) return v
        if (v is ViewGroup) for (i in v.childCount - 1 downTo 0) feed(v.getChildAt(i))?.let { return it }
        return null
    }

    /** [v] or the nearest parent that takes clicks (a tab's label taps its tab). */
    private fun clickable(v: View): View = if (v.isClickable || v.parent !is View) v else clickable(v.parent as View)

    private fun idName(v: View): String? =
        if (v.id == View.NO_ID || v.id ushr 24 == 0) null
        else try { v.resources.getResourceEntryName(v.id) } catch (e: Resources.NotFoundException) { null }

    private fun show(step: String) {
        val windows = windows()
        windows.forEach { root ->
            println("--- window ${(root.layoutParams as? WindowManager.LayoutParams)?.title ?: ""}")
            dump(root, 0)
        }
        if (ConfigurationRegistry.get(GraphicsMode.Mode::class.java) != GraphicsMode.Mode.NATIVE) return
        val screen = windows.first()
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        windows.forEachIndexed { i, root ->
            canvas.save()
            if (i > 0) {
                canvas.drawColor(Color.argb(128, 0, 0, 0))
                val gravity = (root.layoutParams as? WindowManager.LayoutParams)?.gravity ?: Gravity.CENTER
                val y = if (gravity and Gravity.VERTICAL_GRAVITY_MASK == Gravity.BOTTOM) bitmap.height - root.height else (bitmap.height - root.height) / 2
                canvas.translate((bitmap.width - root.width) / 2f, y.toFloat())
            }
            root.draw(canvas)
            canvas.restore()
        }
        val file = File("target/screen-$step.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("=== screenshot ${bitmap.width}x${bitmap.height} -> ${file.absolutePath}")
    }

    private fun dump(v: View, depth: Int) {
        if (v.visibility != View.VISIBLE) return
        // the player stand-in's VideoView and a WebView here draw nothing: what they show stands for their picture
        val shown = (v as? TextView)?.text ?: (v as? VideoView)?.dataSource?.tracks?.firstOrNull()?.url ?: (v as? WebView)?.url
        val text = shown?.takeIf { it.isNotEmpty() }?.let { " \"$it\"" }
            ?: (v as? ProgressBar)?.let { " ${it.progress}/${it.max}" } ?: ""
        println("  ".repeat(depth) + v.javaClass.simpleName + (idName(v)?.let { " #$it" } ?: "") + text +
            " [${v.left},${v.top} ${v.width}x${v.height}]")
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), depth + 1)
    }

    private companion object {
        /** NATIVE graphics (so a screen can be drawn) on x86-64, unless -Drobolectric.graphicsMode says otherwise. */
        fun drawsOnThisMachine(type: Class<*>): Class<*> {
            if (System.getProperty("os.arch") in setOf("amd64", "x86_64") && System.getProperty("robolectric.graphicsMode") == null) {
                System.setProperty("robolectric.graphicsMode", "NATIVE")
            }
            return type
        }
    }
}
