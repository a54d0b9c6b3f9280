/*
 * Gives typed access to the error screen's views. inflate builds the layout once and looks up each
 * view by id; because the constructor is private, instances come only from inflate.
 */
package supe.rgra.casino.databinding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import supe.rgra.casino.R

/**
 * View binding for layout/activity_error.xml, in the form the Android build generates.
 */
class ActivityErrorBinding private constructor(
    val root: LinearLayout,
    val toolbar: Toolbar,
    val img: ImageView,
    val text: TextView,
    val retryBtn: Button
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityErrorBinding {
            // There is no parent, so the root is returned unattached and the caller sets it as
            // content.
            val root = inflater.inflate(R.layout.activity_error, null, false) as LinearLayout
            // Each id must exist in activity_error.xml with a view of the matching type, because
            // the type of each field drives findViewById's cast.
            return ActivityErrorBinding(
                root,
                root.findViewById(R.id.toolbar),
                root.findViewById(R.id.img),
                root.findViewById(R.id.text),
                root.findViewById(R.id.retryBtn)
            )
        }
    }
}
