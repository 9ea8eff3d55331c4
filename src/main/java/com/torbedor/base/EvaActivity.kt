package com.torbedor.base

import androidx.appcompat.app.AppCompatActivity
import com.torbedor.app.track.IViewTrack
import com.torbedor.app.track.ViewTrack

/**
 * The app's activities: an AppCompatActivity (so a LifecycleOwner, ViewModelStoreOwner and
 * FragmentActivity) with a view track over its window's decor view.
 */
open class EvaActivity : AppCompatActivity() {
    /**
     * Made on first use, which must come after the activity is attached to its window (from
     * onCreate on). It adds no fields of its own: its events go out as they are.
     */
    val mViewTrack: IViewTrack by lazy {
        ViewTrack(window.decorView) { _, _, _ -> false }
    }
}
