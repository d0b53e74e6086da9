/*
 * Shows one order's details, taken from the global orderDetails object, and lets the user ask the
 * server to repeat the order. newInstance stores a status index and a total price as strings in
 * the arguments, and onCreate reads them back. onViewCreated then fills the views from
 * orderDetails, colours the status label by index and adds one row per cart item. The repeat
 * button is visible only for status 4. Confirming its dialog runs orderReSending, which sends an
 * HTTP DELETE on a background thread and shows the outcome on the UI thread. orderDetails must be
 * filled before the view is created, because every value shown is read from it.
 */
package iq.alkafeel.shamsalghary.orders

import android.app.AlertDialog
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import iq.alkafeel.shamsalghary.R
import iq.alkafeel.shamsalghary.utils.TAG
import iq.alkafeel.shamsalghary.utils.allFragments
import iq.alkafeel.shamsalghary.utils.buildName
import iq.alkafeel.shamsalghary.utils.convertArabic
import iq.alkafeel.shamsalghary.utils.orderDetails
import iq.alkafeel.shamsalghary.utils.theUser
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.text.DecimalFormat
import org.json.JSONObject

/**
 * Argument keys shared by newInstance, which writes them, and onCreate, which reads them; both
 * values are stored as strings.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class MyOrderDetailsFR : Fragment() {

    /**
     * Chooses the status label in onViewCreated; values 0 to 5 each have a branch, and any other
     * value matches none, so the label keeps its layout appearance.
     */
    private var statusIndex = 0
    private var totalPrice = ""

    private var orderNameTxt: TextView? = null
    private var orderAddressTxt: TextView? = null
    private var orderPhoneTxt: TextView? = null
    private var orderPhone2Txt: TextView? = null
    private var orderNoteTxt: TextView? = null
    private var orderTotalPriceTxt: TextView? = null
    private var progressBar: ProgressBar? = null

    private var orderSendBtn: Button? = null

    private var orderSizesContainer: LinearLayout? = null
    /**
     * Assigned in onViewCreated; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var orderStatusTxt: TextView

    /**
     * on create handler get parameters status index and total price
     *
     * @param savedInstanceState Bundle
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Runs only when arguments exist, otherwise the defaults 0 and "" stay; a missing key
            // fails the !! and a non-numeric string fails toInt, e.g. "3" becomes 3 but "done"
            // throws.
            statusIndex = it.getString(ARG_PARAM1)!!.toInt()
            totalPrice = it.getString(ARG_PARAM2)!!
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_my_order_details_f_r, container, false)
    }

    /**
     * on view create handler set status back button clicked handler
     * set local fragment Global fragment param
     * declare all views in fragment and set data from global orderDetails param
     *
     * @param view View
     * @param savedInstanceState Bundle?
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Button>(R.id.my_order_detail_back_btn)
            .setOnClickListener { requireActivity().onBackPressed() }

        // Adds this fragment to the global allFragments list; each time the view is created, the
        // fragment is added again.
        allFragments.add(this)

        orderStatusTxt = requireView().findViewById<TextView>(R.id.order_status_txt)
        orderNameTxt = requireView().findViewById(R.id.order_details_name_txt)
        orderAddressTxt = requireView().findViewById(R.id.order_address_txt)
        orderPhoneTxt = requireView().findViewById(R.id.order_phone_txt)
        orderPhone2Txt = requireView().findViewById(R.id.order_phone2_txt)
        orderSizesContainer = requireView().findViewById(R.id.sizes_container_layout)
        orderNoteTxt = requireView().findViewById(R.id.order_note_txt)
        orderTotalPriceTxt = requireView().findViewById(R.id.order_price_txt)
        orderSendBtn = requireView().findViewById(R.id.resend_order_btn)
        progressBar = requireView().findViewById(R.id.order_detail_progbar)

        orderNameTxt?.text = orderDetails.orderName
        orderAddressTxt?.text = orderDetails.deliveryAddress
        orderPhoneTxt?.text = orderDetails.recipientPhoneNo1
        orderPhone2Txt?.text = orderDetails.recipientPhoneNo2

        progressBar?.visibility = View.GONE

        // getting total price of order with format ###,###,###
        var totalPrice = orderDetails.totalPriceAfterDiscount
            .substringBefore(".").toLong()
        // The price string is cut at the first dot and parsed, e.g. "12500.00" gives 12500,
        // formatted as "12,500" and followed by the currency string; a value with non-digits
        // before the dot throws NumberFormatException.
        var decimalFormat = DecimalFormat("###,###,###")
        var finalTotalPrice = decimalFormat.format(totalPrice) + requireActivity().resources.getString(R.string.iqd)

        // show total price to order detail page
        orderTotalPriceTxt?.text = convertArabic(finalTotalPrice)

        // A note holding the text "null" is not shown, so the note view keeps its layout text.
        if (orderDetails.note != "null")
            orderNoteTxt?.text = orderDetails.note

        // A click only opens a confirmation dialog; the request starts only from its positive
        // button, and the dialog is dismissed right after the background thread is launched.
        orderSendBtn?.setOnClickListener {

            var orderSendingAgainAlertDialogBuilder = AlertDialog.Builder(requireContext()).apply {
                setTitle(R.string.order_repeating)
                setMessage(R.string.dear_user_sure_order_repeating)
                setPositiveButton(R.string.repeating) { dialog, view ->
                    orderReSending()
                    dialog.dismiss()
                }
                setNegativeButton(R.string.cancil) { dialog, view -> dialog.dismiss() }
            }.show()
        }

        // Hidden by default so that only the status 4 branch below shows it.
        orderSendBtn?.visibility = View.GONE

        when (statusIndex) {
            0 -> {
                orderStatusTxt.backgroundTintList =
                    ContextCompat.getColorStateList(requireContext(), R.color.order_under_review)
                orderStatusTxt.text = requireActivity().resources.getString(R.string.under_review)
                // Only status 0 sets the text colour; the other statuses keep the layout's colour.
                orderStatusTxt.setTextColor(Color.BLACK)
            }
            1 -> {
                orderStatusTxt.backgroundTintList =
                    ContextCompat.getColorStateList(requireContext(), R.color.order_under_design)
                orderStatusTxt.text = requireActivity().resources.getString(R.string.under_design)
            }
            2 -> {
                orderStatusTxt.backgroundTintList =
                    ContextCompat.getColorStateList(requireContext(), R.color.order_under_print)
                orderStatusTxt.text = requireActivity().resources.getString(R.string.under_printing)
            }
            3 -> {
                orderStatusTxt.backgroundTintList =
                    ContextCompat.getColorStateList(requireContext(), R.color.order_under_delivery)
                orderStatusTxt.text = requireActivity().resources.getString(R.string.under_delivery)
            }
            4 -> {
                orderStatusTxt.backgroundTintList =
                    ContextCompat.getColorStateList(requireContext(), R.color.order_under_done)
                orderSendBtn?.visibility = View.VISIBLE
                orderStatusTxt.text = requireActivity().resources.getString(R.string.under_done)
            }
            5 -> {
                orderStatusTxt.backgroundTintList =
                    ContextCompat.getColorStateList(requireContext(), R.color.order_under_canciled)
                orderStatusTxt.text = requireActivity().resources.getString(R.string.under_canceling)
            }
        }

        for (cardItem in orderDetails.carts) {

            // Inflated with no parent, so the row's root layout params from XML are ignored and
            // addView gives it the container's default params.
            val sizeRow = layoutInflater.inflate(R.layout.order_size, null)

            val orderSizeTxt =
                sizeRow.findViewById<TextView>(R.id.order_detail_size_txt)
            val orderCountTxt =
                sizeRow.findViewById<TextView>(R.id.order_detail_count_txt)

            orderSizeTxt.text = cardItem.productSizeName
            orderCountTxt.text = cardItem.qty

            orderSizesContainer?.addView(sizeRow)
        }
    }

    /**
     * Order Re sending to server for processing again.
     *
     */
    private fun orderReSending() {

        // Shown before the request starts. It is hidden again on the UI thread when the reply or
        // the failure comes.
        progressBar?.visibility = View.VISIBLE

        // A plain thread keeps the network call off the main thread; it is not tied to the
        // fragment lifecycle, so it can finish after the page is gone.
        Thread {
            try {

                // api url to Re send order each ( orderId held on global orderDetails param )
                val url =
                    resources.getString(R.string.baseUrl) + "api-ar/Orders/repeatOrder/${orderDetails.id}"

                Log.i(TAG, "url = $url")

                val urlConnection: HttpURLConnection =
                    URL(url).openConnection() as HttpURLConnection

                urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                urlConnection.setRequestProperty("Authorization", "bearer " + theUser.accessToken)
                urlConnection.setRequestProperty("ClientType", "Android")
                urlConnection.setRequestProperty("version", buildName)
                // No body is written; reading responseCode below is what opens the connection and
                // sends the request.
                urlConnection.requestMethod = "DELETE"
                urlConnection.doOutput = true

                // HTTP 200 reads the body from inputStream; any other code reads errorStream
                // instead.
                val responseCode = urlConnection.responseCode
                var response = ""

                if (responseCode == 200) {
                    BufferedReader(InputStreamReader(urlConnection.inputStream)).use {
                        val buffer = StringBuffer()

                        var inputLine = it.readLine()
                        while (inputLine != null) {
                            // Lines are joined without separators, which leaves a JSON body
                            // intact.
                            buffer.append(inputLine)
                            inputLine = it.readLine()
                        }
                        response = buffer.toString()
                    }
                } else {
                    // errorStream is null when the server sent no error body; the reader then
                    // throws, and the outer catch shows the failure toast.
                    BufferedReader(InputStreamReader(urlConnection.errorStream)).use {
                        val buffer = StringBuffer()

                        var inputLine = it.readLine()
                        while (inputLine != null) {
                            buffer.append(inputLine)
                            inputLine = it.readLine()
                        }
                        response = buffer.toString()
                    }
                }

                // requireActivity throws IllegalStateException if the fragment is detached by now;
                // the outer catch handles that.
                requireActivity().runOnUiThread {
                    // The user may have left the page while the request ran.
                    view ?: return@runOnUiThread
                    progressBar?.visibility = View.GONE

                    // get the status code from response json; a body that is not JSON counts as a failure
                    var statusCode = try { JSONObject(response).getInt("statusCode") } catch (e: Exception) { 0 }
                    // Success depends only on the body's statusCode field, not the HTTP code: HTTP
                    // 200 with {"statusCode":201} shows success, while HTTP 200 with
                    // {"statusCode":400} or a non-JSON body (read as 0) shows failure.
                    var messag =
                        if (statusCode == 201)
                            requireContext().resources.getString(R.string.resent_successfully)
                        else requireContext().resources.getString(R.string.resent_filedfully)

                    // show user the result
                    var orderResaveResultAlertDialogBuilder =
                        AlertDialog.Builder(requireContext()).apply {
                            setTitle(R.string.order_repeating)
                            setMessage(messag)
                            setPositiveButton(R.string.agree) { dialog, view -> dialog.dismiss() }
                        }.show()
                }

                // Runs right after the UI work is posted, so this log can appear before the
                // dialog.
                Log.i(TAG, "response = $response")

            } catch (e: Exception) {
                // Catches failures in building the URL, connecting, reading or reaching the
                // activity; activity?. skips the toast when the fragment is no longer attached.
                Log.d(TAG, "ReSending Order Exception   $e")
                activity?.runOnUiThread {
                    view ?: return@runOnUiThread
                    progressBar?.visibility = View.GONE
                    Toast.makeText(requireContext(), R.string.resent_filedfully, Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * its use to pass statusIndex and TotalPrice params to fragment. to show the details of fragment
     * @param statusIndex String
     * @param totalPrice String
     * @return MyOrderDetailsFR
     */
    companion object {
        /**
         * Lets Java callers use MyOrderDetailsFR.newInstance without going through Companion.
         */
        @JvmStatic
        fun newInstance(statusIndex: String, totalPrice: String) =
            MyOrderDetailsFR().apply {
                // statusIndex must be a decimal integer string, because onCreate parses it with
                // toInt; totalPrice is stored as given.
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, statusIndex)
                    putString(ARG_PARAM2, totalPrice)
                }
            }
    }

}
