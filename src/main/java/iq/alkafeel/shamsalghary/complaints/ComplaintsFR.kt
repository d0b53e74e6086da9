/*
 * Shows one list screen that serves either complaints or suggestions, chosen by an integer page
 * type passed in the fragment arguments. onCreate reads the type, and onViewCreated binds the
 * views, sets the banner texts and images for that type, wires the back and banner buttons, then
 * starts a background load. The load calls the myComplaints endpoint with the user's bearer token
 * and parses the reply into ComplainItem objects in the shared allResults list. It then hands that
 * list to the nested adapter on the UI thread. Tapping a row adds a ComplaintViewFR built from
 * that item.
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
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import iq.alkafeel.shamsalghary.R
import iq.alkafeel.shamsalghary.utils.ComplainItem
import iq.alkafeel.shamsalghary.utils.TAG
import iq.alkafeel.shamsalghary.utils.allFragments
import iq.alkafeel.shamsalghary.utils.buildName
import iq.alkafeel.shamsalghary.utils.getSinceTime
import iq.alkafeel.shamsalghary.utils.theUser
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Bundle keys written by newInstance and read back in onCreate, so both places must use the same
 * constants.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 * Use the [ComplaintsFR.newInstance] factory method to
 * create an instance of this fragment.
 */
class ComplaintsFR : Fragment() {
    // 1 = complaints, anything else = suggestions
    private var pageType: Int = 0
    private var param2: String? = null

    /**
     * These lateinit views are bound in onViewCreated, and reading any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var backButton: Button
    private lateinit var pageTitle: TextView
    private lateinit var withYouTxt: TextView
    private lateinit var bannertitleTxt: TextView
    private lateinit var bannerdescTxt: TextView
    private lateinit var bannerImage: ImageView
    private lateinit var complainsRV: RecyclerView
    private lateinit var complainsPrevTxt: TextView

    /**
     * The background thread fills this list and the adapter then receives the same instance. Each
     * load clears it first.
     */
    private val allResults = ArrayList<ComplainItem>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // getInt returns 0 when the key is absent, so a fragment created without arguments
            // shows the suggestions variant.
            pageType = it.getInt(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_complaints_f_r, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        backButton = requireView().findViewById(R.id.complains_back_btn)
        pageTitle = requireView().findViewById(R.id.complains_page_title)
        withYouTxt = requireView().findViewById(R.id.complains_with_you_txt)
        bannertitleTxt = requireView().findViewById(R.id.complains_banner_title_txt)
        bannerdescTxt = requireView().findViewById(R.id.complains_banner_description_txt)
        bannerImage = requireView().findViewById(R.id.complains_banner_img)
        complainsRV = requireView().findViewById(R.id.complains_rv)
        complainsPrevTxt = requireView().findViewById(R.id.prev_complains_txt)

        val bannerBtn = requireView().findViewById<LinearLayout>(R.id.banner_btn)

        allFragments.add(this)

        backButton.setOnClickListener {
            requireActivity().onBackPressed()
        }

        // Each text is picked by the same pageType test. Type 1 gives with_you_by_second,
        // submit_complains and tell_us_ur_complains, while 0, 2 or any other value gives the
        // suggestion strings.
        val withYouText = if (pageType == 1) requireActivity().resources.getString(R.string.with_you_by_second)
        else requireActivity().resources.getString(R.string.we_care_about_your_opinions)

        val bannerTitle = if (pageType == 1) requireActivity().resources.getString(R.string.submit_complains)
        else requireActivity().resources.getString(R.string.submit_suggestion)

        val bannerDescription = if (pageType == 1) requireActivity().resources.getString(R.string.tell_us_ur_complains)
        else requireActivity().resources.getString(R.string.tell_us_ur_suggestion)

        withYouTxt.text = withYouText
        bannertitleTxt.text = bannerTitle
        bannerdescTxt.text = bannerDescription

        // Both branches also set the banner image and the previous-items label as side effects.
        // Only the last expression, the title string, is assigned to pageTitle.
        pageTitle.text = if (pageType == 1) {
            bannerImage.setImageResource(R.drawable.avatar_warn)
            complainsPrevTxt.text = resources.getString(R.string.prev_complains)
            (requireContext().resources.getString(R.string.complains))
        } else {
            bannerImage.setImageResource(R.drawable.avatar_blue_check)
            complainsPrevTxt.text = resources.getString(R.string.prev_suggestions)
            (requireContext().resources.getString(R.string.suggestions))
        }

        // Opens the sending screen for the same pageType. Because it uses replace with
        // addToBackStack, going back recreates this view, which reruns onViewCreated and reloads
        // the list.
        bannerBtn.setOnClickListener {
            val transaction = requireActivity().supportFragmentManager.beginTransaction()
            transaction.setCustomAnimations(
                R.anim.slide_in_right,
                R.anim.slide_right_out,
                R.anim.slide_in_right,
                R.anim.slide_out_right
            )
            transaction.replace(R.id.main_fullscreen_container, ComplaintSendingFR.newInstance(pageType, ""))
            transaction.addToBackStack(null)
            transaction.commit()
        }

        prevComplainsLoading()

    }

    private fun prevComplainsLoading() {
        // Networking runs on a plain thread because Android forbids network calls on the main
        // thread. The list is cleared here, off the main thread, before the request.
        Thread {
            allResults.clear()
            try {
                // With pageType 1 this is the baseUrl resource followed by
                // "api-ar/Complaints/myComplaints?type=1". Reading resources needs the fragment
                // attached, and an IllegalStateException from a detached fragment lands in the
                // catch below.
                val complaintsUrl = resources.getString(R.string.baseUrl) + "api-ar/Complaints/myComplaints?type=$pageType"
                Log.i(TAG, complaintsUrl)
                val url = URL(complaintsUrl)
                val connection: HttpURLConnection
                connection = url.openConnection() as HttpURLConnection
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.setRequestProperty("Authorization", "bearer ${theUser.accessToken}")
                connection.setRequestProperty("ClientType", "Android")
                connection.setRequestProperty("version", buildName)
                connection.requestMethod = "GET"

                // A non-200 reply is still read from the error stream and parsed. A body without a
                // "result" array then makes getJSONArray throw, and the list stays empty.
                val inputStream = if (connection.responseCode == 200) {
                    connection.inputStream
                } else {
                    connection.errorStream
                }

                val bufferedReader = BufferedReader(InputStreamReader(inputStream))
                val stringBuilder = StringBuilder()

                // useLines strips line breaks before appending, which is harmless for JSON, and it
                // closes the reader when done.
                bufferedReader.useLines { lines ->
                    lines.forEach {
                        stringBuilder.append(it)
                    }
                }

                val response = stringBuilder.toString()
                Log.e(TAG, "Complaints response = $response")
                val json = JSONObject(response)

                // Every element must carry all seven keys, because getString throws on a missing
                // one. That aborts the load before the adapter is set, even if earlier items were
                // already added. A JSON null value comes back from getString as the text "null".
                val jsonArray = json.getJSONArray("result")
                for (i in 0 until jsonArray.length()) {
                    val id = jsonArray.getJSONObject(i).getString("id")
                    val type = jsonArray.getJSONObject(i).getString("type")
                    val body = jsonArray.getJSONObject(i).getString("body")
                    val replay = jsonArray.getJSONObject(i).getString("replay")
                    val formUserFullName = jsonArray.getJSONObject(i).getString("formUserFullName")
                    // Attachments stay as raw JSON text here and are only parsed into an array
                    // when a row is tapped.
                    val attachments = jsonArray.getJSONObject(i).getString("attachments")
                    val created = jsonArray.getJSONObject(i).getString("created")
                    allResults.add(ComplainItem(id, type, body, replay, formUserFullName, attachments, created))
                }

                // The RecyclerView may only be touched on the main thread. If the fragment is
                // already detached, requireActivity throws and the catch below swallows it; if it
                // detaches before the posted task runs, the list is not built.
                requireActivity().runOnUiThread {
                    if (isAdded) recycling()
                }

            } catch (e: Exception) {
                Log.d(TAG, "Complains JSON Exception   $e")
            }
        }.start()
    }

    /**
     * Runs on the main thread. Each call installs a fresh LayoutManager and a new adapter over the
     * shared allResults list.
     */
    private fun recycling() {
        complainsRV.layoutManager = LinearLayoutManager(requireContext())
        val adapter = ComplainsAdapter(allResults, requireActivity())
        complainsRV.adapter = adapter
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param type Page type (1 for complaints, otherwise suggestions).
         * @param param2 Parameter 2.
         * @return A new instance of fragment ComplaintsFR.
         */
        @JvmStatic
        fun newInstance(type: Int, param2: String) =
            ComplaintsFR().apply {
                arguments = Bundle().apply {
                    putInt(ARG_PARAM1, type)
                    putString(ARG_PARAM2, param2)
                }
            }
    }

    /**
     * Keeps the activity so row clicks can open fragment transactions on its
     * supportFragmentManager.
     */
    class ComplainsAdapter(
        val mList: ArrayList<ComplainItem>, val activity: FragmentActivity
    ) : RecyclerView.Adapter<ComplainsAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_complains, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // The type is compared as text, so only the exact string "1" gets the warning icon.
            if (mList[position].type == "1") {
                holder.logo.setImageResource(R.drawable.avatar_warn_inv)
            } else {
                holder.logo.setImageResource(R.drawable.avatar_blue_inv_check)
            }

            // "null" is the text getString produces for a JSON null reply. Any other value,
            // including an empty string, shows the arrow.
            if (mList[position].replay != "null") {
                holder.arrowImg.visibility = View.VISIBLE
            } else {
                holder.arrowImg.visibility = View.INVISIBLE
            }

            // Length is a rough check on the raw JSON text. An empty array "[]" has 2 characters
            // and hides the clip icon, while anything longer than 10 characters shows it.
            if (mList[position].attachments.length > 10) {
                holder.attachImg.visibility = View.VISIBLE
            } else {
                holder.attachImg.visibility = View.INVISIBLE
            }

            holder.titleTxt.text = mList[position].body
            // Prefixes the relative time returned by getSinceTime with a fixed Arabic word.
            holder.dateTxt.text = " منذ ${getSinceTime(mList[position].created)}"
        }

        override fun getItemCount(): Int = mList.size

        /**
         * Declared inner so the click handler can read the adapter's mList and activity.
         */
        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val logo: ImageView = itemView.findViewById(R.id.item_complains_logo_img)
            val attachImg: ImageView = itemView.findViewById(R.id.item_complains_attach_img)
            val arrowImg: ImageView = itemView.findViewById(R.id.item_complains_arrow_img)
            val titleTxt: TextView = itemView.findViewById(R.id.item_complains_title_txt)
            val dateTxt: TextView = itemView.findViewById(R.id.item_complains_date_txt)

            init {
                // The listener is attached once per holder and reads layoutPosition at click time,
                // so a recycled holder opens the item it currently shows.
                itemView.setOnClickListener {

                    val allAttachImages = JSONArray(mList[layoutPosition].attachments)

                    // Only the first attachment's "path" is passed on. With no attachments, a
                    // single space is sent instead.
                    val complainImg = if (allAttachImages.length() > 0) {
                        allAttachImages.getJSONObject(0).getString("path")
                    } else " "

                    val transaction = activity.supportFragmentManager.beginTransaction()
                    transaction.setCustomAnimations(
                        R.anim.slide_in_right,
                        R.anim.slide_right_out,
                        R.anim.slide_in_right,
                        R.anim.slide_out_right
                    )
                    // add rather than replace keeps this list fragment alive underneath, and the
                    // back stack entry lets back remove the detail view.
                    transaction.add(
                        R.id.main_fullscreen_container, ComplaintViewFR.newInstance(
                            mList[layoutPosition].type, mList[layoutPosition].body, mList[layoutPosition].replay, complainImg
                        )
                    )
                    transaction.addToBackStack(null)
                    transaction.commit()
                }
            }
        }
    }
}
