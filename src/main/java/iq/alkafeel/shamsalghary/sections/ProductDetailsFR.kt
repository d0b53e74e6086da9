/*
 * Shows one product from a JSON string passed in the arguments: name, description, an auto-sliding
 * pager of the video and attachment pages with dot indicators, and a spinner of sizes with price,
 * discount and minimum count. Parsing runs in a chain: JsonParsing reads the top-level fields on a
 * worker thread, hops to the UI thread, which calls attachmentsAndsizesGetting to start a second
 * worker for sizes and attachments, and that in turn returns to the UI thread for valuesAssigning
 * and init. The selected name, sizes JSON and size index are shared fields that the book button
 * hands to ProductBookFR. The sliding Timer created in init lives until onDestroyView cancels it.
 */
package iq.alkafeel.shamsalghary.sections

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

import iq.alkafeel.shamsalghary.R
import iq.alkafeel.shamsalghary.SlidingImageAdapter
import iq.alkafeel.shamsalghary.utils.Attachment
import iq.alkafeel.shamsalghary.utils.Size
import iq.alkafeel.shamsalghary.utils.TAG
import iq.alkafeel.shamsalghary.utils.alertingNotAuthorised
import iq.alkafeel.shamsalghary.utils.allFragments
import iq.alkafeel.shamsalghary.utils.isUserAuthorized

import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask

import org.json.JSONArray
import org.json.JSONObject

/**
 * Argument keys; param3 holds the special-offer flag and param4 the discount text, so they are
 * written in a different order than numbered in newInstance.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
private const val ARG_PARAM3 = "param3"
private const val ARG_PARAM4 = "param4"

class ProductDetailsFR : Fragment() {

    private var fullProductStr: String? = null
    private var prevPageName: String? = null
    private var mPager: ViewPager? = null
    private var currentPage = 0
    private var numberPages = 0
    lateinit var backBtn: Button
    private lateinit var sizesSpinner: Spinner
    val allSizes = ArrayList<Size>()
    val sizesArr = ArrayList<String>()
    val allAttachments = ArrayList<Attachment>()
    var isSpecialOffer = false
    /**
     * Kept as text; any value above zero later replaces every size's own discount, and it must
     * parse as an Int or size parsing fails.
     */
    var specialDiscount = "-2"


    /**
     * These three fields are read when the book button is clicked, so they reflect whatever
     * parsing and selection had finished by then.
     */
    var selectedOrderName = ""
    /**
     * Becomes the whole sizes array as JSON text, not one size; stays "0" if booking happens
     * before parsing reaches it.
     */
    var selectedSizeJson = "0"
    /**
     * Stays empty until the spinner reports a selection; afterwards it is the position as text,
     * which indexes both sizesArr and allSizes.
     */
    var selectedOrderSizeIndex = ""

    /**
     * The pager's pages: the video URL first when present, then each attachment path. Its size
     * sets the page count, the offscreen limit and the number of dots.
     */
    private var videoUrls = ArrayList<String>()
    /**
     * +1 while sliding forward, -1 while sliding back.
     */
    var slidingDirection = 1
    /**
     * Milliseconds between automatic slides.
     */
    private val SLIDING_INTERVAL = 10000
    private var timer: Timer? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            fullProductStr = it.getString(ARG_PARAM1)
            prevPageName = it.getString(ARG_PARAM2)
            // A missing discount falls back to the same "-2" as the field default, which counts as
            // no special discount.
            specialDiscount = it.getString(ARG_PARAM4) ?: "-2"
            isSpecialOffer = it.getBoolean(ARG_PARAM3)
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_product_details_f_r, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        backBtn = requireView().findViewById(R.id.detail_product_backbtn)
        backBtn.setOnClickListener {
            requireActivity().onBackPressed()
        }

        // The back button shows the name of the page it returns to.
        backBtn.text = prevPageName
        // The fragment registers itself in the shared allFragments list each time its view is
        // created.
        allFragments.add(this)

        requireView().findViewById<Button>(R.id.book_now_btn).setOnClickListener {

            if (isUserAuthorized) {


                requireActivity().supportFragmentManager.beginTransaction().apply {
                    setCustomAnimations(R.anim.slide_in_right, R.anim.slide_right_out, R.anim.slide_in_right, R.anim.slide_out_right)
                    // The booking page is added on top rather than replacing this one, and the
                    // back-stack entry lets the back button return here.
                    this.add(R.id.main_fullscreen_container, ProductBookFR.newInstance(selectedOrderName, selectedSizeJson, selectedOrderSizeIndex, isSpecialOffer, specialDiscount) )
                    addToBackStack(null)
                    commit()
                }
            } else {
                alertingNotAuthorised(requireContext())
            }
        }

        JsonParsing()
    }


    /**
     * Any missing key, wrong type or null product string throws inside the try; the exception is
     * only logged, and nothing is shown.
     */
    private fun JsonParsing() {
        Thread {
            try {
                val jsonObj = JSONObject(fullProductStr!!);
                val id = jsonObj.getString("id")
                val name = jsonObj.getString("name")
                val description = jsonObj.getString("description")

                val videoUrl = jsonObj.getString("videoUrl")
                val categoryId = jsonObj.getString("categoryId")
                val categoryName = jsonObj.getString("categoryName")
                val created = jsonObj.getString("created")

                val attachmentsJSONArr = jsonObj.getJSONArray("attachments")
                val sizesJSONArr = jsonObj.getJSONArray("sizes")

                // Written from the worker thread before the UI hop.
                selectedOrderName = name

                // A video URL counts as present only when it is longer than 10 characters. It is
                // added before the attachments' thread starts, so it is the first page.
                if (videoUrl.length > 10)
                    videoUrls.add(videoUrl)

                // If the fragment is already detached, requireActivity throws here and the catch
                // below logs it.
                requireActivity().runOnUiThread {
                    // The user may have left the page while the product was parsed.
                    view ?: return@runOnUiThread
                    val nameTxt = requireView().findViewById<TextView>(R.id.product_name_txt)
                    val descrptionTxt = requireView().findViewById<TextView>(R.id.product_description_txt)
                    nameTxt.text = name
                    descrptionTxt.text = description
                    // Runs on the UI thread, so the second worker is started from there after name
                    // and description are shown.
                    attachmentsAndsizesGetting(attachmentsJSONArr, sizesJSONArr)

                }


            } catch (e: Exception) {
                Firebase.crashlytics.log("Product Details Json 1 Exception     $e")
                Log.d(TAG, "Product Details Json 1 Exception   $e")

            }
        }.start()
    }


    private fun attachmentsAndsizesGetting(attachmentsJSONArr: JSONArray, sizesJSONArr: JSONArray) {
        // Set before the worker starts, so it is available even if a later size entry fails to
        // parse.
        selectedSizeJson = sizesJSONArr.toString()

        Thread {
            try {
                for (i in 0 until sizesJSONArr.length()) {

                    val id = sizesJSONArr.getJSONObject(i).getString("id")
                    val name = sizesJSONArr.getJSONObject(i).getString("name")
                    val description = sizesJSONArr.getJSONObject(i).getString("description")
                    val price = sizesJSONArr.getJSONObject(i).getInt("price")
                    // Example: specialDiscount "15" gives every size 15; "-2" or "0" keeps each
                    // size's own discount. A non-numeric value throws, the catch logs it and the
                    // UI is never filled.
                    val discount = if (specialDiscount.toInt() > 0) specialDiscount.toInt() else sizesJSONArr.getJSONObject(i).getInt("discount")

                    val minNoSale = sizesJSONArr.getJSONObject(i).getInt("minNoSale")
                    val created = sizesJSONArr.getJSONObject(i).getString("created")
                    // Names and Size objects are appended in the same order, so spinner position i
                    // matches allSizes[i].
                    sizesArr.add(name)
                    allSizes.add(Size(name, description, price, discount, minNoSale, id, created))

                    Log.e(TAG, "discount ============= $discount")

                }
                for (i in 0 until attachmentsJSONArr.length()) {

                    val id = attachmentsJSONArr.getJSONObject(i).getString("id")
                    val name = attachmentsJSONArr.getJSONObject(i).getString("name")
                    val path = attachmentsJSONArr.getJSONObject(i).getString("path")
                    val isMain = attachmentsJSONArr.getJSONObject(i).getBoolean("isMain")
                    val created = attachmentsJSONArr.getJSONObject(i).getString("created")
                    // Attachment paths follow the optional video; one video plus three attachments
                    // gives four pages, with the video at index 0.
                    videoUrls.add(path)
                    allAttachments.add(Attachment(name, path, isMain, id, created))
                }
                requireActivity().runOnUiThread {
                    // The user may have left the page meanwhile; then no sliding timer is started.
                    view ?: return@runOnUiThread
                    valuesAssigning()
                }
            } catch (e: Exception) {
                Firebase.crashlytics.log("Product Details Json 2 Exception     $e")
                Log.d(TAG, "Product Details Json 2 Exception   $e")

            }
        }.start()


    }

    /**
     * Builds the pager first, then fills the spinner and text fields. It expects at least one
     * size, because the first size's values are shown before any selection.
     */
    @SuppressLint("SetTextI18n")
    private fun valuesAssigning() {

        init()
        sizesSpinner = requireView().findViewById(R.id.product_sizes_spinner)
        val adapter = ArrayAdapter(requireContext(), R.layout.spinner_view_right, sizesArr)
        adapter.setDropDownViewResource(R.layout.spinner_view_right);


        val moreBtn = requireView().findViewById<ImageButton>(R.id.spiner_more_sizes)

        // The more-sizes arrow is shown only when there is something to choose between.
        moreBtn.visibility = if (sizesArr.size > 1) View.VISIBLE else View.INVISIBLE

        val params = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        )

        // Set layout margins
        params.setMargins(10, 40, 10, 10) // left, top, right, bottom

        // Set layout gravity
        params.gravity = Gravity.RIGHT


        sizesSpinner.adapter = adapter

        val sizeDescription = requireView().findViewById<TextView>(R.id.size_description_txt)
        val priceTxt = requireView().findViewById<TextView>(R.id.product_price_txt)
        val disaccountTxt = requireView().findViewById<TextView>(R.id.product_disaccount_txt)
        val minimumTxt = requireView().findViewById<TextView>(R.id.product_min_count_txt)

        // The first size is shown right away so the fields are filled before the spinner callback
        // arrives.
        sizeDescription.text = allSizes[0].description
        priceTxt.text = "${allSizes[0].price} د.ع. "
        disaccountTxt.text = "${allSizes[0].discount} %"
        minimumTxt.text = allSizes[0].minNoSale.toString()

        sizesSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                    parent: AdapterView<*>?, view: View?, position: Int,
                    id: Long
            ) {

                // Every later change of the spinner updates the shown values and the index sent
                // with the booking.
                selectedOrderSizeIndex = position.toString()
                sizeDescription.text = allSizes[position].description
                priceTxt.text = "${allSizes[position].price} د.ع. "
                disaccountTxt.text = "${allSizes[position].discount} % "
                minimumTxt.text = allSizes[position].minNoSale.toString()

            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }


        }

    }


    /**
     * The pager is looked up through the activity rather than the fragment's view.
     */
    private fun init() {
        mPager = requireActivity().findViewById(R.id.product_details_pager)
        // Keeping every page offscreen means no page is recreated while sliding back and forth.
        mPager?.offscreenPageLimit = videoUrls.size
        mPager!!.adapter = SlidingImageAdapter(requireActivity(), videoUrls)
        numberPages = videoUrls.size
        val indicators = requireView().findViewById<LinearLayout>(R.id.product_details_indicator)

        val inflater = requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater;


        val indicatorsArr = ArrayList<View>()

        for (x in videoUrls) {

            // One dot per page, drawn dimmed and smaller; the current page's dot gets full opacity
            // and size.
            val view = inflater.inflate(R.layout.item_circle, null)

            indicators.addView(view)
            view.alpha = 0.5f
            view.scaleX = 0.8f
            view.scaleY = 0.8f
            indicatorsArr.add(view)
        }

        // A product without video and images has no dots.
        if (indicatorsArr.isNotEmpty()) {
            indicatorsArr[0].alpha = 1f
            indicatorsArr[0].scaleX = 1f
            indicatorsArr[0].scaleY = 1f
        }


        // Bound to the main looper so the runnable below runs on the UI thread.
        val handler = Handler(Looper.getMainLooper())
        // Auto-slides back and forth between the first and last page
        val runnable = Runnable {
            // The direction flips to -1 when currentPage reaches the last page and back to +1 at 0,
            // so the pager sweeps forward and then backward.
            if (currentPage == numberPages - 1) {
                slidingDirection = -1;
            } else if (currentPage == 0) {
                slidingDirection = 1;
            }
            // With three pages the pager goes 0→1→2→1→0→1, turning at each end.
            currentPage += slidingDirection;
            mPager!!.setCurrentItem(currentPage, true)
        }

        timer = Timer()
        // The first slide comes after 10 s and repeats every 10 s. TimerTask runs on the timer
        // thread, so the page change is posted to the main looper. onDestroyView cancels it.
        timer!!.schedule(object : TimerTask() {
            override fun run() {
                handler.post(runnable)
            }
        }, SLIDING_INTERVAL.toLong(), SLIDING_INTERVAL.toLong())


        // Keeps currentPage in step with manual swipes, so automatic sliding continues from the
        // page the user chose.
        mPager!!.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                    position: Int, positionOffset: Float,
                    positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                this@ProductDetailsFR.currentPage = mPager!!.currentItem;
                indicatorsArr.forEach {
                    it.alpha = 0.5f
                    it.scaleX = 0.8f
                    it.scaleY = 0.8f
                }
                // Dots and pages both come from videoUrls, so any page index is a valid dot index.
                indicatorsArr[currentPage].alpha = 1f
                indicatorsArr[currentPage].scaleX = 1f
                indicatorsArr[currentPage].scaleY = 1f


            }

            override fun onPageScrollStateChanged(state: Int) {}
        })

    }

    /**
     * init starts a new Timer each time the view is built, so the previous one must be stopped
     * with its view.
     */
    override fun onDestroyView() {
        timer?.cancel()
        super.onDestroyView()
    }

    companion object {
        /**
         * isSpecialOffer has a default but theDiscount after it does not, so callers that omit the
         * flag must pass theDiscount by name.
         */
        fun newInstance(fullProductStr: String, prevPageName: String, isSpecialOffer: Boolean = false, theDiscount: String) =
                ProductDetailsFR().apply {
                    arguments = Bundle().apply {
                        putString(ARG_PARAM1, fullProductStr)
                        putString(ARG_PARAM2, prevPageName)
                        putString(ARG_PARAM4, theDiscount)
                        putBoolean(ARG_PARAM3, isSpecialOffer)
                    }
                }
    }
}
