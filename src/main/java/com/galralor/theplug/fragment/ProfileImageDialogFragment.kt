/*
 * Shows a profile picture in a zoomable dialog sized to the whole screen. The dialog reads the
 * picture URL from its "image_url" argument and inflates its own layout. Picasso loads the picture
 * into that layout, skipping the memory and disk caches. A PhotoViewAttacher adds zoom, and it is
 * refreshed once the load succeeds or fails.
 */
package com.galralor.theplug.fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.fragment.app.DialogFragment
import com.galralor.theplug.R
import com.galralor.theplug.app.AppController
import com.squareup.picasso.Callback
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import uk.co.senab.photoview.PhotoViewAttacher

class ProfileImageDialogFragment : DialogFragment() {

    // The getter's JVM name keeps this apart from Fragment.getActivity()
    @get:JvmName("getHostActivity")
    var activity: Activity? = null
    /**
     * Null when the arguments are missing or have no "image_url" entry.
     */
    private var imageUrl: String? = null
    private var popupImage: ImageView? = null
    private var popupAttacher: PhotoViewAttacher? = null
    private var popupProgressBar: ProgressBar? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {


        activity = this.lifecycleActivity
        val args = arguments
        if (args != null) {
            imageUrl = args.getString("image_url")
        }

        // The cast throws if the fragment has no activity when the dialog is built.
        val builder = AlertDialog.Builder(lifecycleActivity as Context)

        val inflater = requireActivity().layoutInflater
        // Inflating with no parent gives the view no layout params, so they are set by hand below.
        @SuppressLint("InflateParams")  val dialogView = inflater.inflate(R.layout.dialog_profile_image, null)

        val displayWidth = requireActivity().resources.displayMetrics.widthPixels
        val displayHeight = requireActivity().resources.displayMetrics.heightPixels

        // A 1080×1920 screen, for example, makes the dialog view 1080×1920 pixels.
        dialogView.layoutParams = LinearLayout.LayoutParams(displayWidth, displayHeight)

        popupProgressBar = dialogView.findViewById(R.id.progress_bar)
        popupImage = dialogView.findViewById(R.id.popup_profile_image)

        // With both cache policies off, each opening fetches the picture again from the network.
        // The picture is scaled to fit inside the screen and keeps its aspect ratio.
        Picasso.get()
                .load(imageUrl)
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .networkPolicy(NetworkPolicy.NO_CACHE)
                .resize(displayWidth, displayHeight)
                .centerInside()
                .placeholder(R.drawable.theplug_black_splash)
                .error(AppController.monthImageResource)
                .noFade()
                .into(popupImage, object : Callback {
                    // The zoom is fitted again to the loaded image, or to the error image.
                    override fun onSuccess() { popupAttacher?.update() }
                    override fun onError(e: Exception) { popupAttacher?.update() }
                })

        // The load callbacks use a safe call because popupAttacher is only assigned here, after
        // the load has started.
        val mAttacher = PhotoViewAttacher(popupImage)
        mAttacher.update()
        popupAttacher = mAttacher

        builder.setView(dialogView)


        return builder.create()
    }


    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // The dialog is also cancelled, so any cancel listener runs after a dismiss.
        dialog.cancel()
    }

    companion object {
        const val PROFILE_IMAGE_DIALOG_FRAGMENT_TAG = "ProfileImageDialogFragment:"
    }

}
