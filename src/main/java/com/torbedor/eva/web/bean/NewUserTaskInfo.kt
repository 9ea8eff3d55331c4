package com.torbedor.eva.web.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * When the new-user task popup was shown: the day start (ms) of the last showing and of the
 * first. Stored in MMKV, so it is Parcelable.
 */
class NewUserTaskInfo(val lastTimestamp: Long, val firstTimestamp: Long) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(lastTimestamp)
        dest.writeLong(firstTimestamp)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<NewUserTaskInfo> {
            override fun createFromParcel(source: Parcel): NewUserTaskInfo =
                NewUserTaskInfo(source.readLong(), source.readLong())

            override fun newArray(size: Int): Array<NewUserTaskInfo?> = arrayOfNulls(size)
        }
    }
}
