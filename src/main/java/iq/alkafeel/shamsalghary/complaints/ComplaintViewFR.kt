/*
 * Shows one complaint or suggestion: its text, its reply and an optional image. newInstance packs
 * four strings into the fragment arguments, onCreate reads them back into fields, and
 * onViewCreated binds them to the layout. When the reply is the literal text "null", it is swapped
 * for a localized message, and any type other than "1" gets a blue banner.
 */
package iq.alkafeel.shamsalghary.complaints

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.squareup.picasso.Picasso
import iq.alkafeel.shamsalghary.R
import iq.alkafeel.shamsalghary.utils.TAG
import iq.alkafeel.shamsalghary.utils.allFragments
import iq.alkafeel.shamsalghary.utils.getThumbImage

/**
 * The same keys are used by newInstance to write and onCreate to read, so both must stay in step.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
private const val ARG_PARAM3 = "param3"
private const val ARG_PARAM5 = "param5"

class ComplaintViewFR : Fragment() {
    private var complainType: String = "0"
    private var complainBody: String? = null
    /**
     * Can hold the literal string "null" for an unanswered entry; onViewCreated checks for that
     * text, not for a Kotlin null.
     */
    private var complainReplay: String? = null
    /**
     * Treated as required: onViewCreated dereferences it with !!, so a missing image argument
     * throws there.
     */
    private var complainImage: String? = null
    private lateinit var replayText: TextView
    private lateinit var bodyText: TextView
    private lateinit var complainImg: ImageView


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // A missing type becomes "0", a suggestion, as ComplaintsFR treats every type but "1".
            complainType = it.getString(ARG_PARAM1) ?: "0"
            complainBody = it.getString(ARG_PARAM2)
            complainReplay = it.getString(ARG_PARAM3)
            complainImage = it.getString(ARG_PARAM5)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_complaint_view_f_r, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Adds this fragment to the shared allFragments list each time its view is created.
        allFragments.add(this)

        val backBtn= requireView().findViewById<Button>(R.id.complaint_view_backbtn)
        backBtn.setOnClickListener {
            requireActivity().onBackPressed()
        }

        replayText = requireView().findViewById(R.id.complain_view_answer)
        bodyText = requireView().findViewById(R.id.complain_view_body_txt)
        complainImg = requireView().findViewById(R.id.complain_view_img)
        val banner : LinearLayout = requireView().findViewById(R.id.banner_message)
        if (complainType == "1") {
            // Complaints with no reply keep the default banner and back label and only get an
            // apology text.
            if(complainReplay == "null"){
                complainReplay = requireActivity().resources.getString(R.string.sorry_for_not_answer)
            }
        }
        // Suggestions always get the blue banner; only unanswered ones also get the thank-you text
        // and the back button relabelled.
        if (complainType != "1") {
            if(complainReplay == "null"){
                banner.backgroundTintList = ContextCompat.getColorStateList(requireContext(),R.color.suggestion_banner_blue)
                complainReplay = requireActivity().resources.getString(R.string.thankyou_for_suggestion2)
                backBtn.text = resources.getString(R.string.suggestions)
            }else{
                banner.backgroundTintList = ContextCompat.getColorStateList(requireContext(),R.color.suggestion_banner_blue)

            }
        }
        replayText.text = complainReplay
        bodyText.text = complainBody

        // Paths of five characters or fewer, such as an empty string, leave the image view
        // unloaded.
        if(complainImage!!.length>5){
            // Picasso loads the thumbnail address built by getThumbImage asynchronously, so the
            // image can appear after the text.
            Picasso.get().load(getThumbImage(complainImage!!)).into(complainImg)
            Log.i(TAG, "complainImage = "+getThumbImage(complainImage!!))

        }

    }

    companion object {
        /**
         * Lets Java callers use ComplaintViewFR.newInstance without going through Companion.
         */
        @JvmStatic
        fun newInstance(type: String, body: String, replay: String, img: String) =
            ComplaintViewFR().apply {
                // Arguments are kept when the fragment is recreated, so onCreate can read the same
                // values again.
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, type)
                    putString(ARG_PARAM2, body)
                    putString(ARG_PARAM3, replay)
                    putString(ARG_PARAM5, img)
                }
            }
    }
}
