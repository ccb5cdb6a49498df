/*
 * A width and height that can travel in a Parcel. Both fields are written and read in the same
 * order, width then height.
 */
package net.lanretra.animemaker.model

import android.os.Parcel
import android.os.Parcelable

/**
 * A size in pixels, of a canvas or a screen.
 */
data class Size(val width: Int = 0, val height: Int = 0) : Parcelable {

    /**
     * Zero or negative in either dimension counts as empty, for example 100x0.
     */
    fun isEmpty(): Boolean = width <= 0 || height <= 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(width)
        parcel.writeInt(height)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Size> {
        override fun createFromParcel(parcel: Parcel): Size = Size(parcel.readInt(), parcel.readInt())

        override fun newArray(size: Int): Array<Size?> = arrayOfNulls(size)
    }
}
