/*
 * Highlights the indicator view for the selected ViewPager2 page by dimming and shrinking every
 * indicator, then restoring the current one to full opacity and scale. The selected index is also
 * saved in MainFragment's shared currentPage.
 */
package iq.alkafeel.shamsalghary.sections

import android.util.Log
import android.view.View

import androidx.viewpager2.widget.ViewPager2

import java.util.ArrayList

class IndicatorPageCallback(val indicators : ArrayList<View>) : ViewPager2.OnPageChangeCallback() {
    override fun onPageScrolled(
        position: Int,
        positionOffset: Float,
        positionOffsetPixels: Int,
    ) {
        super.onPageScrolled(position, positionOffset, positionOffsetPixels)
    }

    override fun onPageSelected(position: Int) {
        super.onPageSelected(position)

        Log.e("Selected_Page", position.toString())
        // Reads the pager's currentItem rather than the position argument. MainFragment.mPager
        // must be set before any page is selected, or this throws.
        MainFragment.currentPage = MainFragment.mPager!!.currentItem

        for (p in indicators){
            p.alpha  = 0.5f
            p.scaleX = 0.8f
            p.scaleY = 0.8f
        }

        // The indicators list needs one entry per page, or this index is out of range.
        indicators[MainFragment.currentPage].alpha = 1f
        indicators[MainFragment.currentPage].scaleX = 1f
        indicators[MainFragment.currentPage].scaleY = 1f
    }

    override fun onPageScrollStateChanged(state: Int) {
        super.onPageScrollStateChanged(state)
    }


}
