package iq.alkafeel.shamsalghary

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.MediaController
import android.widget.VideoView

import androidx.viewpager.widget.PagerAdapter

import com.squareup.picasso.Picasso

/**
 * Pages of the product details pager, one per url: the product's video plays in a VideoView with
 * a MediaController, every other url is an image loaded with Picasso. Each page is a FrameLayout
 * built in code. urls is the caller's list itself, not a copy.
 */
class SlidingImageAdapter(private val activity: Activity, private val urls: List<String>) : PagerAdapter() {

    override fun getCount(): Int {
        return urls.size
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val url = urls[position]
        val page = FrameLayout(activity)

        if (isVideo(url)) {
            val video = VideoView(activity)
            page.addView(video, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            ))
            // The controller's play button starts the video; it anchors to the page.
            val mediaController = MediaController(activity)
            mediaController.setMediaPlayer(video)
            video.setMediaController(mediaController)
            video.setVideoPath(url)
        } else {
            val image = ImageView(activity)
            page.addView(image, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            ))
            // Picasso throws on an empty path, so an empty url leaves the page blank.
            if (url.isNotEmpty()) {
                Picasso.get().load(url).into(image)
            }
        }

        container.addView(page)
        return page
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        val page = `object` as FrameLayout
        val child = page.getChildAt(0)
        if (child is VideoView) {
            child.stopPlayback()
        }
        container.removeView(page)
    }

    /**
     * ProductDetailsFR puts the product's video into the list only when its URL is longer than 10
     * characters, and the list does not say which entry it is, so the video is told apart from the
     * attachment images by its file extension, such as "http://host/uploads/a.mp4".
     */
    private fun isVideo(url: String): Boolean {
        if (url.length <= 10) return false
        val path = url.substringBefore('?').substringBefore('#')
        val extension = path.substringAfterLast('/').substringAfterLast('.', "").lowercase()
        return extension in videoExtensions
    }

    private val videoExtensions = setOf("mp4", "m4v", "3gp", "3gpp", "webm", "mkv", "mov", "avi", "ts", "m3u8")
}
