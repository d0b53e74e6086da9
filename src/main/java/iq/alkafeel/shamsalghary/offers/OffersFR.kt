/*
 * Shows a list of product offers, either new offers or the user's own, as chosen by the first
 * argument. onViewCreated sets the title and, when online, calls jsonLoading, which GETs the
 * matching endpoint on a background thread and hands the body to offersParsing. offersParsing
 * builds OfferItems on another thread, then hides the progress bar on the UI thread and calls
 * sectionLoading to install an OffersAdapter or show the empty message. Each bound row runs a
 * once-a-second countdown to its offer's expiry on the adapter's shared Timer, which onDestroyView
 * cancels. Tapping a row opens ProductDetailsFR for the offer's product.
 */
package iq.alkafeel.shamsalghary.offers

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.squareup.picasso.Picasso

import iq.alkafeel.shamsalghary.R
import iq.alkafeel.shamsalghary.sections.ProductDetailsFR
import iq.alkafeel.shamsalghary.utils.OfferItem
import iq.alkafeel.shamsalghary.utils.TAG
import iq.alkafeel.shamsalghary.utils.allFragments
import iq.alkafeel.shamsalghary.utils.getThumbImage
import iq.alkafeel.shamsalghary.utils.isNetworkAvailable
import iq.alkafeel.shamsalghary.utils.theUser

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

import org.json.JSONObject

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class OffersFR : Fragment() {

    /**
     * The first argument: "1" selects new offers for both the title and the endpoint, and any
     * other value, null included, selects the user's own offers.
     */
    private var pageType: String? = null
    private var param2: String? = null



    private lateinit var backButton: Button
    private lateinit var offersRV: RecyclerView
    private lateinit var progBar: ProgressBar


    /**
     * Filled by offersParsing on a background thread and read by sectionLoading only afterwards,
     * on the UI thread; it is the list the adapter holds.
     */
    private val allOffers: ArrayList<OfferItem> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            pageType = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_offers_f_r, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //initialize views
        backButton = requireView().findViewById(R.id.offers_back_btn)
        offersRV = requireView().findViewById(R.id.offers_rv)
        progBar = requireView().findViewById(R.id.offers_progbar)

        //add to Array
        allFragments.add(this)

        //click back to close Fragment
        backButton.setOnClickListener {
            requireActivity().onBackPressed()
        }

        //Show page Title
        val title = if (pageType == "1") resources.getString(R.string.new_offers) else resources.getString(R.string.my_offeres)
        requireView().findViewById<TextView>(R.id.offers_page_title_txt).text = title







        // Start load offers**********
        //Show Error Message

        if (isNetworkAvailable(requireActivity())){
            jsonLoading()
        }else{
            Toast.makeText(requireContext(), requireActivity().resources.getString(R.string.please_check_internet), Toast.LENGTH_SHORT).show()
        }



    }



    override fun onDestroyView() {
        super.onDestroyView()
        // The countdown tasks write to this view's rows. A new view loads a new adapter and timer.
        (offersRV.adapter as? OffersAdapter)?.updateTimer?.cancel()
    }

    //URL Connection Request ********************************************************************************************
    private fun jsonLoading() {


        // Api Url
        val myUrl = if (pageType == "1") resources.getString(R.string.baseUrl) +"api-as/Offers/newOffers" else  resources.getString(R.string.baseUrl) +"api-as/Offers/myOffers"


        Log.i(TAG, "url = " + myUrl)


        // The request runs on its own thread; a readable body goes on to offersParsing, which
        // starts yet another thread for parsing.
        Thread {
            try {
                val url = URL(myUrl)

                val connection = url.openConnection() as HttpURLConnection
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.setRequestProperty("Authorization", "bearer " + theUser.accessToken)
                connection.setRequestProperty("ClientType", "Android")
                connection.setRequestProperty("version", "21.0.0")
                connection.requestMethod = "GET"

                val responseStream =
                    if (connection.responseCode === 200) {
                        connection.inputStream
                    } else {
                        connection.errorStream
                    }

                //setup BufferReader
                val offersJson = BufferedReader(InputStreamReader(responseStream)).use { bufferReader ->

                    //create stringBuffer for storing all data
                    val stringBuffer = StringBuffer()

                    //create string for temp storing data
                    var line: String? = ""

                    //loop for reading data in loop
                    while (bufferReader.readLine().also { line = it } != null) stringBuffer.append(
                        line
                    )

                    // use closes the reader again after this block; a second close of a
                    // BufferedReader has no effect.
                    bufferReader.close()
                    stringBuffer.toString()
                }


                Log.i(TAG, offersJson)
                offersParsing(offersJson)
            }catch (e : Exception){
                // An unreachable server, or a non-200 reply without a body, ends here. As offline,
                // the progress bar stays.
            }

        } .start()
    }

    //After loading JSON file parsing it
    private fun offersParsing(json : String){


        // A missing key or a wrong type stops the loop. Offers added before it stay in allOffers,
        // but sectionLoading is not called, so the progress bar stays. The error goes to the log
        // and to Crashlytics as a log line.
        Thread {

            try {

                val jsonObject = JSONObject(json)
                // result must be an array of offer objects, each with a nested product object.
                val jsonArray = jsonObject.getJSONArray("result")

                for (i in 0 until jsonArray.length()){

                    val productJson = jsonArray.getJSONObject(i).getJSONObject("product")

                    val offerId = jsonArray.getJSONObject(i).getString("id")
                    val expirationDate = jsonArray.getJSONObject(i).getString("expiryDate")
                    val offerValue = jsonArray.getJSONObject(i).getString("offerValue")
                    val title = jsonArray.getJSONObject(i).getString("titel")
                    val user = jsonArray.getJSONObject(i).getString("user")
                    val date = productJson.getString("created")

                    val mainImageUrl = productJson.getString("mainImageUrl")

                    // The whole product object as text, which a tap passes to ProductDetailsFR.
                    val productObj = productJson.toString()

                        allOffers.add(OfferItem(title, offerValue,
                            expirationDate, user, offerId, date,productObj, mainImageUrl))

                    }

                // If the fragment is detached by now, requireActivity throws into the outer catch.
                requireActivity().runOnUiThread{
                    progBar.visibility = View.GONE
                    try {
                        // sectionLoading calls requireView, which throws once the view is gone;
                        // that case is only logged.
                        sectionLoading()
                    }catch (e : Exception){
                        Log.i(TAG, "Offers closed quickly")
                    }
                }

            }catch (e : Exception){
                Log.d(TAG, "Offers JSON Exception   $e")
                Firebase.crashlytics.log("Offers JSON Exception   $e")
            }
        }.start()

    }

    private fun sectionLoading(){

        // An empty result shows the no-offers text and installs no adapter.
        if (allOffers.size > 0){
            // Looked up again from the current view, so the adapter goes on the live RecyclerView.
            offersRV = requireView().findViewById(R.id.offers_rv)
            offersRV.layoutManager = LinearLayoutManager(requireContext())
            offersRV.adapter = OffersAdapter(allOffers, requireActivity())
        }else{
            requireView().findViewById<TextView>(R.id.no_offers_txt).visibility = View.VISIBLE
        }

    }



    // Adapter Class *******************************************************************************************************

    class OffersAdapter(private val mList: ArrayList<OfferItem>, val activity: FragmentActivity) : RecyclerView.Adapter<OffersAdapter.ViewHolder>() {

        /**
         * One Timer thread runs the countdown tasks of every row; cancelling it stops them all,
         * and a cancelled Timer accepts no new tasks.
         */
        var updateTimer = Timer()

        // create new views
        override fun onCreateViewHolder(parent: ViewGroup,
                                        viewType: Int): ViewHolder {
            // inflates the row layout from xml when needed
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_offer_product, parent, false)
            return ViewHolder(view, activity)

        }

        // binds the list items to a view
        override fun onBindViewHolder(
            holder: ViewHolder,
            position: Int) {
            val itemDetailsPhoto = mList[position].mainImageUrl

            //Loading Image
            Picasso.get()
                .load(getThumbImage(itemDetailsPhoto))
                .into(holder.imageView1)



            // sets the text to the textview from our itemHolder class
            holder.nameText.text = mList[position].title

            // offerValue is shown as given, with " %" appended; for example, "15" becomes "15 %".
            val discount = mList[position].offerValue + " %"
            holder.discountText.text = discount


            //loading main image

            val mainImage = mList[position].mainImageUrl
            Picasso.get()
                .load(getThumbImage(mainImage))
                .into(holder.imageView1)




            //Update Offers Timer
            // A recycled row's task would go on writing the countdown of the offer it showed before.
            holder.timerTask?.cancel()
            // The server's seven-digit fraction is left unread: S would count it as milliseconds.
            val readFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH)
            try {

                // parse throws for text that does not begin with the pattern; then no countdown is
                // scheduled for this row, and the catch only logs it.
                val expireDate: Date = readFormat.parse(mList[position].expiryDate)


                // counts down the remaining offer time once per second
                val timerTask = object: TimerTask(){
                    override fun run() {
                        try {

                            val otherSymbols = DecimalFormatSymbols(Locale.US)

                            // The "00" pattern with US symbols pads to two ASCII digits, so 5
                            // prints as "05" while 123 days stays "123".
                            val formatter: NumberFormat = DecimalFormat("00", otherSymbols)

                            //Current Date
                            val calendar = Calendar.getInstance()
                            val date = calendar.time

                            // The difference is in milliseconds; the divisors below convert it to
                            // days, hours, minutes and seconds.
                            val sec: Long = (expireDate.time - date.time)

                            // With under one millisecond left, the task cancels itself without
                            // writing, so the row keeps the last text it showed.
                            if (sec < 1){
                                cancel()
                                return
                            }

                            //Calculate Days
                            val d = sec / (24 * 60 * 60 * 1000)
                            //Calculate Hours
                            val h = sec / (60 * 60 * 1000) % 24
                            //Calculate Minutes
                            val m = sec / (60 * 1000) % 60
                            //Calculate Seconds
                            val s = sec / 1000 % 60

                            val days: String = formatter.format(d)
                            val hours: String =  formatter.format(h)
                            val min: String = formatter.format(m)
                            val sc: String = formatter.format(s)

                            // Example: 90,061,000 ms left gives 1 day, 1 hour, 1 minute and 1
                            // second, shown as "01 :01:01:01".
                            val total = "$days :$hours:$min:$sc"

                            // Views are touched on the UI thread only.
                            activity.runOnUiThread { holder.expiryText.text =  total }
                        }catch (e : Exception){
                            e.printStackTrace()
                        }
                    }
                }

                // Runs once at once and then every 1000 ms on updateTimer's thread.
                updateTimer.schedule(timerTask, 0, 1000)
                // Stored so the next bind of this holder can cancel it.
                holder.timerTask = timerTask

            }catch (e : Exception){
                Log.i(TAG, "Offer is Expired Error $e")
            }





        }

        // return the number of the items in the list
        override fun getItemCount(): Int {
            return mList.size
        }

        // Holds the views for adding it to image and text
        inner class ViewHolder(ItemView: View, activity: FragmentActivity) : RecyclerView.ViewHolder(ItemView) {
            val imageView1: ImageView = itemView.findViewById(R.id.item_offer_image)
            val nameText: TextView = itemView.findViewById(R.id.item_offer_title_txt)
            val discountText: TextView = itemView.findViewById(R.id.item_offer_discount_txt)
            val expiryText: TextView = itemView.findViewById(R.id.item_offer_expiryTxt)
            // The countdown task of the offer this row shows now.
            var timerTask: TimerTask? = null

            init {
                // layoutPosition is read at click time, so the tap opens the offer this row shows
                // now. The new-offers title, true and the offer value are passed whatever pageType
                // is.
                itemView.setOnClickListener {

                    val pageTitle = activity.resources.getString(R.string.new_offers)

                    val transaction: FragmentTransaction = activity.supportFragmentManager.beginTransaction()
                    transaction.apply {
                        setCustomAnimations(R.anim.slide_in_right, R.anim.slide_right_out,
                            R.anim.slide_in_right, R.anim.slide_out_right)
                        add(R.id.main_fullscreen_container, ProductDetailsFR.newInstance(mList[layoutPosition].product, pageTitle, true, mList[layoutPosition].offerValue))
                        addToBackStack(null)
                        commit()
                    }

                }
            }

        }


    }



    companion object {

        /**
         * Stores both strings under ARG_PARAM1 and ARG_PARAM2, which onCreate reads back; pass "1"
         * first to list new offers.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            OffersFR().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
