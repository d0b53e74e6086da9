/*
 * Shows the signed-in user's orders. Once the view exists it checks connectivity, then fetches the
 * order list on a background thread from the URL in the myOrdersURL string resource, sending the
 * user's bearer token. Each JSON order and its carts become Order and Cart objects, sorted into
 * buckets by numeric status. The buckets are flattened into one list: a status -1 placeholder,
 * statuses 0 to 3, a second placeholder, then 5 and 4. Back on the UI thread TheAdapter renders
 * that list, and tapping an order stores it in orderDetails and pushes MyOrderDetailsFR.
 */
package iq.alkafeel.shamsalghary.orders

import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

import iq.alkafeel.shamsalghary.R
import iq.alkafeel.shamsalghary.utils.Cart
import iq.alkafeel.shamsalghary.utils.Order
import iq.alkafeel.shamsalghary.utils.TAG
import iq.alkafeel.shamsalghary.utils.allFragments
import iq.alkafeel.shamsalghary.utils.buildName
import iq.alkafeel.shamsalghary.utils.convertArabic
import iq.alkafeel.shamsalghary.utils.getDateTime
import iq.alkafeel.shamsalghary.utils.isNetworkAvailable
import iq.alkafeel.shamsalghary.utils.orderDetails
import iq.alkafeel.shamsalghary.utils.theUser

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.text.DecimalFormat

import org.json.JSONObject

/**
 * Bundle keys shared by newInstance, which writes the arguments, and onCreate, which reads them
 * back.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class MyOrdersFR : Fragment() {

    private lateinit var pageTitle: TextView
    private lateinit var backButton: Button
    private lateinit var mainRV : RecyclerView
    private lateinit var progbar : ProgressBar

    private var param1: String? = null
    private var param2: String? = null

    /**
     * Flat list handed to TheAdapter; it is filled only after the status buckets below are
     * complete.
     */
    private val myAllOrders = ArrayList<Order>()
    /**
     * One bucket per status code, filled while parsing so orders of the same status stay together
     * in their response order.
     */
    private val myCreatingOrders = ArrayList<Order>()
    private val myDesigningOrders = ArrayList<Order>()
    private val myPrintingOrders = ArrayList<Order>()
    private val myDeliveringOrders = ArrayList<Order>()
    private val myCaniledOrders = ArrayList<Order>()
    private val myDoneOrders = ArrayList<Order>()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments exist only when the fragment was built through newInstance; otherwise both
        // params stay null.
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_my_orders_f_r, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The views are looked up here, after inflation, because these lateinit fields are touched
        // later by recycling and the error handler.
        pageTitle = requireView().findViewById(R.id.my_orders_page_title)
        backButton = requireView().findViewById(R.id.my_orders_back_btn)
        mainRV = requireView().findViewById(R.id.my_orders__rv)
        progbar = requireView().findViewById(R.id.my_orders_progbar)

        backButton.setOnClickListener {
            requireActivity().onBackPressed()
        }
        // Registers this fragment in the shared allFragments list.
        allFragments.add(this)
        // Without a connection no request is made, so the progress bar keeps showing and the list
        // stays empty.
        if (isNetworkAvailable(requireActivity())) {
            ordersLoading()

        }
        else{
            val message = requireActivity().resources.getString(R.string.please_check_internet)
            Toast.makeText(requireContext(), message , Toast.LENGTH_SHORT).show()
        }



    }

    /**
     * Runs the network call and parsing off the main thread, since HttpURLConnection may not run
     * on it, and hands the finished list to recycling through runOnUiThread.
     */
    private fun ordersLoading(){

        val myOrdersUrl = resources.getString(R.string.myOrdersURL)
        Log.i(TAG, myOrdersUrl )

        Thread{
            try {
                val url = URL(myOrdersUrl)
                val conn = url.openConnection() as HttpURLConnection
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // The token comes from the shared theUser object, so it must be set before this
                // page opens.
                conn.setRequestProperty("Authorization", "bearer " + theUser.accessToken)
                conn.setRequestProperty("ClientType", "Android")
                conn.setRequestProperty("version", buildName)
                conn.requestMethod = "GET"

                var bufferedReader: BufferedReader

                // A non-200 reply is still read, from errorStream, and parsed the same way; if
                // that body has no "result" array, getJSONArray throws and the catch shows the
                // error toast.
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    bufferedReader = BufferedReader(InputStreamReader(conn.inputStream))
                } else {

                    bufferedReader = BufferedReader(InputStreamReader(conn.errorStream))
                }

                // Lines are joined without separators
                val response = bufferedReader.use {
                    val buffer = StringBuffer()
                    var line = it.readLine()
                    while (line != null) {
                        buffer.append(line)
                        line = it.readLine()
                    }
                    it.close()
                    buffer.toString()
                }
                Log.i(TAG, "response my orders = $response")

                // The reply must be a JSON object whose "result" array holds the orders; any
                // missing key or wrong type throws JSONException and lands in the catch, so
                // nothing is shown.
                val mJsonObject = JSONObject(response)
                val mJsonArray = mJsonObject.getJSONArray("result")

                // Each order is read through getString and getInt, so prices and quantities stay
                // strings here and are parsed only when displayed.
                for (i in 0 until mJsonArray.length()) {
                    val id = mJsonArray.getJSONObject(i).getString("id")
                    val orderNo = mJsonArray.getJSONObject(i).getString("orderNo")
                    val orderName = mJsonArray.getJSONObject(i).getString("orderName")
                    val status = mJsonArray.getJSONObject(i).getInt("status")
                    val deliveryAddress = mJsonArray.getJSONObject(i).getString("deliveryAddress")
                    val recipientPhoneNo1 = mJsonArray.getJSONObject(i).getString("recipientPhoneNo1")
                    val recipientPhoneNo2 = mJsonArray.getJSONObject(i).getString("recipientPhoneNo2")
                    val note = mJsonArray.getJSONObject(i).getString("note")
                    val imageUrl = mJsonArray.getJSONObject(i).getString("imageUrl")
                    val fromUserFullName = mJsonArray.getJSONObject(i).getString("fromUserFullName")
                    val totalPrice = mJsonArray.getJSONObject(i).getString("totalPrice")
                    val totalPriceAfterDiscount = mJsonArray.getJSONObject(i).getString("totalPriceAfterDiscount")
                    val created = mJsonArray.getJSONObject(i).getString("created")
                    val carts = mJsonArray.getJSONObject(i).getJSONArray("carts")

                    val theCartsList = ArrayList<Cart>()

                    // Builds this order's cart lines in response order; an empty "carts" array
                    // gives an order with an empty list.
                    for (j in 0 until carts.length()) {
                        val productSizeId = carts.getJSONObject(j).getString("productSizeId")
                        val productSizeName = carts.getJSONObject(j).getString("productSizeName")
                        val productSizeDescription = carts.getJSONObject(j).getString("productSizeDescription")
                        val productImageUrl = carts.getJSONObject(j).getString("productImageUrl")
                        val category = carts.getJSONObject(j).getString("category")
                        val qty = carts.getJSONObject(j).getString("qty")
                        val price = carts.getJSONObject(j).getString("price")
                        val discount = carts.getJSONObject(j).getString("discount")
                        val cartId = carts.getJSONObject(j).getString("id")
                        val cartCreatedDate = carts.getJSONObject(j).getString("created")

                        theCartsList.add(
                            Cart(
                                productSizeId,
                                productSizeName,
                                productSizeDescription,
                                productImageUrl,
                                category,
                                qty,
                                price,
                                discount,
                                cartId,
                                cartCreatedDate
                            )
                        )
                    }

                    // The id is passed after the price fields, so the argument order must match
                    // the Order constructor rather than the JSON order.
                    val theOrder = Order(
                        orderNo,
                        orderName,
                        status,
                        deliveryAddress,
                        recipientPhoneNo1,
                        recipientPhoneNo2,
                        note,
                        imageUrl,
                        fromUserFullName,
                        totalPrice,
                        totalPriceAfterDiscount,
                        id,
                        created,
                        theCartsList
                    )

                    // Example: statuses [2, 0, 4] put the first order in the printing bucket, the
                    // second in creating and the third in done. Any other code is only logged, so
                    // that order never reaches the list.
                    when (status) {
                        0 -> {
                            myCreatingOrders.add(theOrder)
                        }
                        1 -> {
                            myDesigningOrders.add(theOrder)
                        }
                        2 -> {
                            myPrintingOrders.add(theOrder)
                        }
                        3 -> {
                            myDeliveringOrders.add(theOrder)
                        }
                        4 -> {
                            myDoneOrders.add(theOrder)
                        }
                        5 -> {
                            myCaniledOrders.add(theOrder)
                        }
                        else -> {
                            Log.i(TAG, "Error In Status in Parsing My Orders ")
                        }
                    }

                }

                // Orders with status -1 act as section headers
                myAllOrders.add(Order("","",-1,"","","","","","","0.0","0.0","", "", ArrayList<Cart>()))
                // Current orders follow the first placeholder in status order 0, 1, 2, 3.
                myAllOrders.addAll(myCreatingOrders)
                myAllOrders.addAll(myDesigningOrders)
                myAllOrders.addAll(myPrintingOrders)
                myAllOrders.addAll(myDeliveringOrders)

                // Former orders follow the second placeholder, cancelled (5) before done (4).
                // Example: two status-0 orders and one status-4 order give header, order, order,
                // header, order, five rows in all.
                myAllOrders.add(Order("","",-1,"","","","","","","0.0","0.0","",  "", ArrayList<Cart>()))
                myAllOrders.addAll(myCaniledOrders)
                myAllOrders.addAll(myDoneOrders)

                // Only the UI thread may touch the views, so the adapter is attached here. If
                // requireActivity throws because the fragment is detached, the catch below handles
                // it.
                requireActivity().runOnUiThread{
                    // The user may have left the page while the request ran.
                    view ?: return@runOnUiThread
                    recycling()
                }
            }
            catch (e: Exception) {
                // Network, stream and JSON failures all end here and are logged both to logcat and
                // to Crashlytics.
                Log.d(TAG, "Error in Parsing My Orders  " + e)
                Firebase.crashlytics.log("Error in Parsing My Orders  " + e)
                // activity?. is used so a detached fragment skips the UI work instead of throwing
                // again inside the catch.
                activity?.runOnUiThread {
                    view ?: return@runOnUiThread
                    progbar.visibility = View.GONE
                    Toast.makeText(requireContext(), R.string.error_occured_please_try_again, Toast.LENGTH_SHORT).show()
                }
            }


        }.start()
    }

    /**
     * Hides the spinner and attaches a vertical list over myAllOrders; it must run on the UI
     * thread after parsing has finished.
     */
    private fun recycling(){

        progbar.visibility = View.GONE
        mainRV.layoutManager = LinearLayoutManager(requireContext())

        val adapter = TheAdapter(myAllOrders , requireActivity())
        mainRV.adapter = adapter

    }

    /**
     * Renders both placeholder headers and order rows with the same item layout. Status -1 marks a
     * header, and its position decides the title.
     */
    class TheAdapter(private val mList: ArrayList<Order> , val activity: FragmentActivity) : RecyclerView.Adapter<TheAdapter.ViewHolder>() {

        // create new views
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // inflates the item_my_orders view
            // that is used to hold list item
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_my_orders, parent, false)

            return ViewHolder(view)
        }

        // binds the list items to a view
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {

            // Assigned exactly once on each branch below, so it can be a val without an initial
            // value.
            val sectionTitle : String


            if(mList[position].status == -1){


                // The first placeholder is always at index 0, so any other -1 row is the
                // former-orders header.
                if(position == 0){
                    sectionTitle = activity.resources.getString(R.string.my_current_orders)
                }
                else{
                    sectionTitle = activity.resources.getString(R.string.my_former_orders)
                }

                // INVISIBLE keeps the header row's space, unlike GONE, and order rows set it back
                // to VISIBLE because holders are recycled.
                holder.orangLinLayout.visibility = View.INVISIBLE
            }

            else{
                holder.orangLinLayout.visibility = View.VISIBLE
                sectionTitle = ""

            }

            holder.sectionTitleTxt?.text = sectionTitle


            // Statuses 4 and 5 get the check_order image. Statuses 0 to 3 and the -1 headers get
            // active_order.
            if (mList[position].status > 3){
                holder.image?.setImageResource(R.drawable.check_order)
            }
            else{
                holder.image?.setImageResource(R.drawable.active_order)

            }
            var status = ""

            // The color is reset to white on every bind, because a recycled holder may still carry
            // black from a status-0 row.
            holder.status?.setTextColor(Color.WHITE)

            // Picks a tint and label per status. Header rows (-1) match no branch, so their status
            // text stays empty.
            when(mList[position].status){
                0 -> {
                    holder.status?.backgroundTintList = ContextCompat.getColorStateList(activity,R.color.order_under_review)
                status = activity.resources.getString(R.string.under_review)
                    holder.status?.setTextColor(Color.BLACK)

                }
                1 -> {
                    holder.status?.backgroundTintList = ContextCompat.getColorStateList(activity,R.color.order_under_design)
                    status = activity.resources.getString(R.string.under_design)
                }
                2 -> {
                    holder.status?.backgroundTintList = ContextCompat.getColorStateList(activity,R.color.order_under_print)
                    status = activity.resources.getString(R.string.under_printing)

                }
                3 -> {
                    holder.status?.backgroundTintList = ContextCompat.getColorStateList(activity,R.color.order_under_delivery)
                    status = activity.resources.getString(R.string.under_delivery)

                }
                4 -> {
                    holder.status?.backgroundTintList = ContextCompat.getColorStateList(activity,R.color.order_under_done)
                    status = activity.resources.getString(R.string.under_done)

                }
                5 -> {
                    holder.status?.backgroundTintList = ContextCompat.getColorStateList(activity,R.color.order_under_canciled)
                    status = activity.resources.getString(R.string.under_canceling)

                }
            }
            holder.status?.text = status

            holder.title?.text = mList[position].orderName

            val theDate = getDateTime(mList[position].created)
            holder.date?.text = theDate

            // Groups digits in threes using the device locale's separator, with no decimals.
            val formatter  = DecimalFormat("###,###,###")

            // The fraction is dropped before formatting. Example: "25000.50" becomes "25000",
            // which toLong turns into 25000 and the formatter into "25,000" under comma grouping,
            // before convertArabic and the iqd suffix.
            val priceAfterDiscount = mList[position].totalPriceAfterDiscount.substringBefore(".")
            try {
                val formattedPrice = formatter.format(priceAfterDiscount.toLong())
                val thePrice =  convertArabic(formattedPrice) +
                        activity.resources.getString(R.string.iqd)
                holder.price?.text = thePrice
            }
            catch (e : Exception){
                val thePrice =  priceAfterDiscount +
                        activity.resources.getString(R.string.iqd)
                holder.price?.text = thePrice
            }


        }

        // return the number of the items in the list
        override fun getItemCount(): Int {
            // Counts the placeholder headers too, so the size is the number of orders plus two.
            return mList.size
        }

        // Holds the views of one order item
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            var image: ImageView? = itemView.findViewById(R.id.my_order_item_image)
            var title: TextView? = itemView.findViewById(R.id.my_orders_item_title_txt)
            var date: TextView? = itemView.findViewById(R.id.my_orders_item_date_txt)
            var price: TextView? = itemView.findViewById(R.id.my_orders_item_price_txt)
            var status: TextView? = itemView.findViewById(R.id.my_orders_item_status_txt)
            var sectionTitleTxt: TextView? = itemView.findViewById(R.id.my_orders_item_section_title_txt)
            /**
             * Non-null, unlike the other views, because onBindViewHolder sets its visibility
             * without a null check.
             */
            var orangLinLayout: LinearLayout = itemView.findViewById(R.id.linearLayout3)

            init {

                itemView.setOnClickListener {
                    // layoutPosition is read at click time, so it matches the row currently shown
                    // rather than the one bound first.
                    val position = layoutPosition
                    val theOrder = mList[position]
                    // A section header row (status -1) is no order and opens nothing.
                    if (theOrder.status == -1) return@setOnClickListener
                    // The chosen order is passed through the shared orderDetails variable. Only
                    // its status and discounted total go into the new fragment's arguments.
                    orderDetails = theOrder
                    val trans = activity.supportFragmentManager.beginTransaction()
                    // The four animations are the enter, exit, pop-enter and pop-exit transitions,
                    // in that order.
                    trans.setCustomAnimations(
                        R.anim.slide_in_right,
                        R.anim.slide_right_out,
                        R.anim.slide_in_right,
                        R.anim.slide_out_right
                    )
                    // add, not replace, leaves this list fragment underneath, and addToBackStack
                    // lets back pop the details page to reveal it again.
                    trans.add(
                        R.id.main_fullscreen_container,
                        MyOrderDetailsFR.newInstance(
                        theOrder.status.toString(),
                        theOrder.totalPriceAfterDiscount
                    )

                    )
                    trans.addToBackStack(null)
                    trans.commit()

                }
            }
        }

    }

    companion object {

        /**
         * Stores both params in the arguments bundle so they come back in onCreate, also after the
         * fragment is recreated.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            MyOrdersFR().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
