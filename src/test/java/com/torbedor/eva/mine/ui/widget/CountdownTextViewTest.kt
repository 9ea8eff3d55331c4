/*
 * Checks that a CountdownTextView whose count is cut short when it leaves its window can start
 * afresh once attached again. Five seconds in it reads 54; after detaching, reattaching and
 * starting again it reads 59.
 */
package com.torbedor.eva.mine.ui.widget

import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.torbedor.utils.TestActivities
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CountdownTextViewTest {
    @get:Rule
    val activities = TestActivities()

    @Test
    fun aCountdownCutShortByLeavingTheWindowStartsAgainWhenBack() {
        val page = activities.start(AppCompatActivity::class.java)
        val countdown = CountdownTextView(page)
        val counting = mutableListOf<Boolean>()
        // Records the boolean the view hands its click callback on each click.
        countdown.setOnClickCallBack { counting += it }
        page.setContentView(countdown)
        countdown.startTimer()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals("54 s后重新获取", countdown.text.toString())

        page.setContentView(View(page))
        page.setContentView(countdown)
        countdown.performClick()
        countdown.startTimer()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("59 s后重新获取", countdown.text.toString())
        // The single click, made after the view came back, reported false.
        assertEquals(listOf(false), counting)
    }
}
