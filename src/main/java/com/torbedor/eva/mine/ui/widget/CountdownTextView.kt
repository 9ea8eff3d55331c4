/*
 * Runs a per-second countdown on a verification-code button. A click does not start the countdown:
 * onClick passes isCountDown to the callback given to setOnClickCallBack, and that callback
 * decides whether to call startTimer. The callback must be set before the first click, because
 * onClick is lateinit and throws if unset. While the timer runs, each tick lowers mNum and
 * rewrites the text, and the tick that finds mNum at 1 restores the default text. stopTimer and
 * detaching from the window both cancel the timer.
 */
package com.torbedor.eva.mine.ui.widget

import android.content.Context
import android.graphics.Color
import android.os.CountDownTimer
import android.util.AttributeSet
import android.view.View

import androidx.appcompat.widget.AppCompatTextView

import com.torbedor.eva.mine.impl.R

class CountdownTextView : AppCompatTextView, View.OnClickListener {
  private var mDefaultText: String
  /**
   * The timer's length is fixed when createTimer runs, so a later change to this value only
   * affects mNum at the next startTimer.
   */
  var mCountDownTime: Int
  private var mTimer: CountDownTimer? = null
  private var mNum = 0
  private var isCountDown = false
  private lateinit var onClick: (isCountDown: Boolean) -> Unit

  constructor(context: Context) : super(context) {
    mCountDownTime = 60
    mDefaultText = "获取验证码"
    init(null)
  }

  constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
    mCountDownTime = 60
    mDefaultText = "获取验证码"
    init(attributeSet)
  }

  private fun init(attrs: AttributeSet?) {
    val array = context.obtainStyledAttributes(attrs, R.styleable.CountdownTextView, 0, 0)
    // The countdown_time attribute overrides the 60 set by the constructors; the one-argument
    // constructor passes null attrs, so 60 stays.
    mCountDownTime = array.getInt(R.styleable.CountdownTextView_countdown_time, 60)
    array.recycle()
    setOnClickListener(this)
    createTimer()
  }

  fun createTimer() {
    // The timer runs one second longer than mCountDownTime: 61 seconds for 60, ticking once a
    // second.
    mTimer = object : CountDownTimer((mCountDownTime + 1) * 1000L, 1000L) {
      override fun onFinish() {
        isCountDown = false
        mTimer?.cancel()
      }

      override fun onTick(millisUntilFinished: Long) {
        isCountDown = true
        // With mCountDownTime 60, mNum goes 59, 58 … 1 over successive ticks, and the next tick
        // finds 1 and restores the default text.
        if (1 == mNum) {
          setTextColor(Color.parseColor("#333333"))
          isCountDown = false
          text = mDefaultText
        } else {
          mNum--
          text = "$mNum s后重新获取"
        }
      }
    }
  }

  override fun onClick(v: View?) {
    onClick.invoke(isCountDown)
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    // Stops ticks from updating a detached view and ends its countdown, so startTimer starts anew
    // (building a new timer, as it is null).
    stopTimer()
    mTimer = null
  }

  fun setOnClickCallBack(onClick: (isCountDown: Boolean) -> Unit) {
    this.onClick = onClick
  }

  fun startTimer() {
    setTextColor(Color.parseColor("#59000000"))
    mNum = mCountDownTime
    // If a countdown is running, only the colour and mNum are reset, so the displayed count starts
    // again from the full value on the next tick.
    if (!isCountDown) {
      if (mTimer == null) createTimer()
      // Cancelling before starting makes an existing timer start over from its full length.
      mTimer?.cancel()
      mTimer?.start()
    }
  }

  fun stopTimer() {
    setTextColor(Color.parseColor("#333333"))
    isCountDown = false
    text = mDefaultText
    mTimer?.cancel()
  }
}
