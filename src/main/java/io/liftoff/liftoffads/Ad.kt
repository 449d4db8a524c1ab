/*
 * Carries an interstitial ad across an intent as a Parcelable. The close delay is written as a
 * double and the reward as a Serializable, and the creator reads them back in that same order.
 */
package io.liftoff.liftoffads

import android.os.Parcel
import android.os.Parcelable
import schema.ads.model.core.reward.Reward

/**
 * An interstitial ad: how long its close countdown runs, and the [reward] it grants, if any.
 */
data class Ad(val closeDelaySeconds: Double, val reward: Reward? = null) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeDouble(closeDelaySeconds)
        dest.writeSerializable(reward)
    }

    /**
     * Reads an ad back from the parcel that [writeToParcel] wrote.
     */
    companion object CREATOR : Parcelable.Creator<Ad> {
        /**
         * Reads must follow the write order, and a null reward comes back as null.
         */
        override fun createFromParcel(source: Parcel) =
            Ad(source.readDouble(), source.readSerializable() as Reward?)

        override fun newArray(size: Int) = arrayOfNulls<Ad>(size)
    }
}
