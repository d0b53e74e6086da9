/*
 * Shows an order form for one product, lets the user add sizes with per-size counts, totals their
 * prices, and posts the order to the server. The caller passes the product name, a JSON array of
 * sizes, a preselected size index and an optional special discount through the fragment arguments.
 * A spinner built from that JSON adds one count box per chosen size, and `calculating` recomputes
 * both totals whenever the boxes or counts change. `sendingData` asks for confirmation and uploads
 * an optional image before handing off to `orderSending`, which posts the cart on a worker thread
 * and reports the result on the UI thread.
 */
package iq.alkafeel.shamsalghary.sections

import android.Manifest
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

import iq.alkafeel.shamsalghary.R
import iq.alkafeel.shamsalghary.utils.Size
import iq.alkafeel.shamsalghary.utils.UploadUtility
import iq.alkafeel.shamsalghary.utils.TAG
import iq.alkafeel.shamsalghary.utils.allFragments
import iq.alkafeel.shamsalghary.utils.afterTextChanged
import iq.alkafeel.shamsalghary.utils.alertIos
import iq.alkafeel.shamsalghary.utils.buildName
import iq.alkafeel.shamsalghary.utils.convertArabic
import iq.alkafeel.shamsalghary.utils.progressDialog
import iq.alkafeel.shamsalghary.utils.theUser

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.text.DecimalFormat

import org.json.JSONArray
import org.json.JSONObject

// the fragment initialization parameters
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
private const val ARG_PARAM3 = "param3"
private const val ARG_PARAM4 = "param4"
private const val ARG_PARAM5 = "param5"


class ProductBookFR : Fragment() {
    private var orderName: String? = null
    private var orderSizesJson: String? = null
    /**
     * Index of the preselected size within the sizes JSON, kept as a string; the spinner is set to
     * this value plus one because its position 0 is a blank entry.
     */
    private var orderSizeIndex: String? = null
    private var isSpecialOffer = false
    /**
     * Kept as a string and parsed with toInt wherever used; any value above 0 replaces every
     * size's own discount in parsing, in the cart JSON and in the totals.
     */
    private var specialDiscount = "-1"

    private lateinit var deleteImageButton: ImageButton
    private lateinit var previewImage : ImageView
    private lateinit var sendOrderButton : Button
    private lateinit var orderNameTxt: EditText
    private lateinit var orderAddressTxt : EditText
    private lateinit var orderPhone1Txt : EditText
    private lateinit var orderPhone2Txt : EditText
    private lateinit var orderNoticeTxt : EditText
    private lateinit var addImageTxtBtn : TextView
    private lateinit var sizecContainerLayout : LinearLayout
    private var uploadedImageUri: Uri? = null
    /**
     * Sizes still offered in the spinner; spinner position p always maps to allSizes[p-1], because
     * the title list carries one extra blank entry at position 0.
     */
    private val allSizes = arrayListOf<Size>()
    private val sizesArr = ArrayList<String>()

    /**
     * Parallel to boxesViewArr: index i here is the size shown by box i, and both orderSending and
     * calculating rely on the two lists staying aligned.
     */
    private var collectedOrders = arrayListOf<Size>()
    private var spinnerTitlesArr = arrayListOf<String>()

    private var permissionsStorage = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
    /**
     * Last totals computed by calculating, in whole currency units before formatting.
     */
    private var fullPriceDecimal = 0
    private var discountedPriceDecimal = 0

    private lateinit var fullPriceText : TextView
    private lateinit var priceAfterDiscountText : TextView

    /**
     * Registered as a field initializer so the launcher exists before the fragment is created, as
     * the activity result API requires; a cancelled pick returns null and leaves any earlier image
     * in place.
     */
    private val pickImagesLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            uploadedImageUri = uri
            deleteImageButton.visibility = View.VISIBLE
            previewImage.setImageURI(uri)
            previewImage.visibility = View.VISIBLE
        }
    }

    /**
     * Reads the values written by newInstance; without arguments the defaults stay, so
     * specialDiscount remains "-1" and no override applies.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            orderName = it.getString(ARG_PARAM1)
            orderSizesJson = it.getString(ARG_PARAM2)
            orderSizeIndex = it.getString(ARG_PARAM3)
            isSpecialOffer = it.getBoolean(ARG_PARAM4)
            specialDiscount = it.getString(ARG_PARAM5) ?: "-1"
        }
    }



    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_product_book_f_r, container, false)
    }
    /**
     * The button's activated state is the flag that sendingData checks before sending. It is set
     * only when the name has more than 3 characters, the address and first phone have more than 5,
     * and at least one size box exists. For example, the name "Ali" (3 characters) keeps the
     * button inactive.
     */
    private fun sendButtonActivityChecking (){
        if (orderNameTxt.text.toString().length >3 &&
            orderAddressTxt.text.toString().length >5 &&
            orderPhone1Txt.text.toString().length >5 &&
            boxesViewArr.size > 0) {

            sendOrderButton.isActivated = true

            sendOrderButton.setTextColor(Color.WHITE)
            sendOrderButton.setBackgroundColor(requireContext().resources.getColor(R.color.app_green, requireActivity().theme))

        }else{
            sendOrderButton.isActivated = false

            sendOrderButton.setTextColor(Color.DKGRAY)
            sendOrderButton.setBackgroundColor(requireContext().resources.getColor(R.color.app_green_pale, requireActivity().theme))
        }
    }



    /**
     * Binds the form views, fills in the product name and the user's saved address and phone, then
     * starts parsing the sizes last, after the container layout that valuesAssigning adds boxes to
     * has been bound.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Button>(R.id.order_product_backbtn).setOnClickListener {
            requireActivity().onBackPressed()
        }
        allFragments.add(this)
        deleteImageButton = view.findViewById(R.id.delete_image_btn)
        previewImage = view.findViewById(R.id.book_peoduct_preview_image)
        sendOrderButton = view.findViewById(R.id.send_order_btn)
        orderNameTxt = view.findViewById(R.id.order_name_txt)
        // Only the three required fields rerun the check on every change; the second phone and the
        // note are optional and have no watcher.
        orderNameTxt.afterTextChanged {  sendButtonActivityChecking() }
        view.findViewById<ImageButton>(R.id.order_name_close_btn).setOnClickListener {
            orderNameTxt.setText("")
        }
        orderAddressTxt = view.findViewById(R.id.order_address_txt)
        orderAddressTxt.afterTextChanged {  sendButtonActivityChecking() }
        view.findViewById<ImageButton>(R.id.order_address_close_btn).setOnClickListener {
            orderAddressTxt.setText("")
        }
        orderPhone1Txt = view.findViewById(R.id.order_phone_txt)
        orderPhone1Txt.afterTextChanged {  sendButtonActivityChecking() }
        view.findViewById<ImageButton>(R.id.order_phone_close_btn).setOnClickListener {
            orderPhone1Txt.setText("")
        }
        orderPhone2Txt = view.findViewById(R.id.order_phone_txt2)
        view.findViewById<ImageButton>(R.id.order_phone_close_btn2).setOnClickListener {
            orderPhone2Txt.setText("")
        }
        orderNoticeTxt = view.findViewById(R.id.order_notice_txt)
        view.findViewById<ImageButton>(R.id.order_notice_close_btn).setOnClickListener {
            orderNoticeTxt.setText("")
        }

        // Clearing the URI makes sendingData post the order with empty image fields instead of
        // uploading.
        deleteImageButton.setOnClickListener {
            deleteImageButton.visibility = View.INVISIBLE
            previewImage.visibility = View.INVISIBLE
            uploadedImageUri = null
        }

        addImageTxtBtn = view.findViewById(R.id.order_add_image_txt)
        sizecContainerLayout = view.findViewById(R.id.sizes_container_layout)

        orderNameTxt.setText(orderName)
        orderAddressTxt.setText(theUser.address)
        orderPhone1Txt.setText(theUser.phoneNumber)

        // Requests storage read permission with request code 201 and opens the picker for any
        // image type.
        addImageTxtBtn.setOnClickListener {
            ActivityCompat.requestPermissions(requireActivity(),permissionsStorage,201)
            pickImagesLauncher.launch("image/*")
        }
        sendOrderButton.setOnClickListener {
            sendingData()
        }
        jsonParsing()
    }

    /**
     * Builds the cart and posts the order on a new thread. It is called either directly from
     * sendingData or from the upload callback, and imagePath is sent as the order's imageUrl.
     */
    internal fun orderSending(imageName : String , imagePath : String ,imageType : String) {
        Thread {

            val itemName = orderNameTxt.text.toString()
            val itemAddress = orderAddressTxt.text.toString()
            val itemPhone1 = orderPhone1Txt.text
            val itemPhone2 = orderPhone2Txt.text
            val itemNote = orderNoticeTxt.text.toString()

            val cartArr = JSONArray()
            // Walks collectedOrders and boxesViewArr by the same index, so box i supplies the
            // quantity for size i.
            for (i in 0 until collectedOrders.size ) {

                // count field of the size box belonging to this cart item
                val countText = boxesViewArr[i].findViewById<TextView>(R.id.order_count_txt)

                // The tag holds the size's minNoSale. Any line below its minimum (an empty count is
                // 0) aborts the whole send before anything is posted, and restores the button, which
                // was disabled in sendingData.
                if ( (countText.text.toString().toIntOrNull() ?: 0) < countText.tag.toString().toInt()){

                    val errorMSG = requireActivity().resources.getString(R.string.there_is_less_thn_minimum)

                    requireActivity().runOnUiThread {
                        Toast.makeText(requireContext(), errorMSG, Toast.LENGTH_SHORT).show()
                        sendOrderButton.alpha = 1f // Full opacity
                        sendOrderButton.isClickable = true // Enable click interaction
                        sendOrderButton.isActivated = true
                        progressDialog(requireContext(), false , "")
                    }

                    return@Thread
                }else{
                    val item = JSONObject()
                    item.put("productSizeId", collectedOrders[i].id)
                    item.put("qty", countText.text.toString())
                    item.put("price", collectedOrders[i].price.toString())
                    // A positive special discount is sent for every line; otherwise each size's
                    // own discount is sent.
                    if (specialDiscount.toInt() > 0) {
                        item.put("discount", specialDiscount)
                    } else {
                        item.put("discount", collectedOrders[i].discount)
                    }
                    cartArr.put(item)
                }
            }

            try {

                // Posts to the Orders endpoint under the base URL string resource, with the bearer
                // token of the current user.
                val url = resources.getString(R.string.baseUrl) + "api-ar/Orders"

                val jsonObject = JSONObject()

                jsonObject.put("orderName", itemName)
                jsonObject.put("deliveryAddress", itemAddress)
                jsonObject.put("recipientPhoneNo1", itemPhone1)
                jsonObject.put("recipientPhoneNo2", itemPhone2)
                jsonObject.put("note", itemNote)
                jsonObject.put("imageUrl", imagePath)
                jsonObject.put("carts", cartArr)
                jsonObject.put("fromOffers", isSpecialOffer)

                Log.i(TAG, "url = $url")
                Log.i(TAG, jsonObject.toString())

                val obj = URL(url)

                val con = obj.openConnection() as HttpURLConnection

                con.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                con.setRequestProperty("Authorization", "bearer ${theUser.accessToken}")
                con.setRequestProperty("ClientType", "Android")
                con.setRequestProperty("version", buildName)
                con.requestMethod = "POST"

                // Writes the whole JSON body before the response code is read, which is what sends
                // the request.
                val wr = OutputStreamWriter(con.getOutputStream());
                wr.write(jsonObject.toString());
                wr.flush();

                val responseCode: Int = con.getResponseCode()
                // Only HTTP 200 reads the normal input stream; any other code reads the error
                // stream.
                val stream = if (responseCode == HttpURLConnection.HTTP_OK) {
                    con.getInputStream()
                } else {
                    con.getErrorStream()
                }

                val response = BufferedReader(InputStreamReader(stream)).use { reader ->
                    val response = StringBuffer()
                    var line = reader.readLine()
                    while (line != null) {
                        response.append(line)
                        line = reader.readLine()
                    }
                    reader.close()
                    response.toString()
                }
                Log.i(TAG, "response = $response")
                progressDialog(requireContext(), false , "")

                // Success is judged by the statusCode field of the JSON body, not by the HTTP
                // code; a reply without that field throws and ends up in the catch block below.
                val statusCode = JSONObject(response).getString("statusCode")

                // UI work must run on the main thread, so the result is handed back through
                // runOnUiThread.
                requireActivity().runOnUiThread {

                    showSendResult(statusCode)

                }

            } catch (e: Exception) {
                Firebase.crashlytics.log("Sending Order Exception    $e")
                Log.d(TAG, "Sending Order Exception   $e")
                // A request that failed or got no JSON reply is shown as a refused one.
                activity?.runOnUiThread {
                    progressDialog(requireContext(), false , "")
                    showSendResult("")
                }
            }
        }.start()

    }

    /**
     * A statusCode of "201" shows the success alert; anything else, including the empty string
     * from a failed request, shows the failure toast. Both paths restore the button that
     * sendingData disabled.
     */
    private fun showSendResult(statusCode: String) {
        if (statusCode == "201") {

            var successMSG = requireActivity().resources.getString(R.string.sent_successfully)

            alertIos( successMSG, "", requireActivity(),true)
            sendOrderButton.alpha = 1f // Full opacity
            sendOrderButton.isClickable = true // Enable click interaction
            sendOrderButton.isActivated = true

        }else{

            var errorMSG = requireActivity().resources.getString(R.string.sent_unsuccessfully)
            Toast.makeText(requireContext(), errorMSG, Toast.LENGTH_SHORT).show()
            sendOrderButton.alpha = 1f
            sendOrderButton.isClickable = true
            sendOrderButton.isActivated = true

        }
    }

    /**
     * Adds a blank title first, so spinner position 0 means no size is chosen. The sizes JSON is
     * parsed on a worker thread into titles and Size objects, then the spinner is built on the UI
     * thread. A parse error is logged and leaves the spinner unset.
     */
    private fun jsonParsing() {
        sizesArr.add("")
        val allSizesThread = Thread {

            try {
                val jsonArr = JSONArray(orderSizesJson)
                for (i in 0 until jsonArr.length() ) {
                    val id = jsonArr.getJSONObject(i).getString("id")
                    val name = jsonArr.getJSONObject(i).getString("name")
                    val description = jsonArr.getJSONObject(i).getString("description")
                    val price =  jsonArr.getJSONObject(i).getInt("price")
                    // With a positive special discount, every size is stored with that discount
                    // instead of its own.
                    val discount = if (specialDiscount.toInt() > 0){specialDiscount.toInt()}else{jsonArr.getJSONObject(i).getInt("discount")}
                    val minNoSale =  jsonArr.getJSONObject(i).getInt("minNoSale")
                    val created  = jsonArr.getJSONObject(i).getString("created")

                    // Titles and sizes are appended together, so sizesArr[k] names allSizes[k-1].
                    sizesArr.add(name)

                    allSizes.add(Size(name , description, price , discount, minNoSale, id , created ))

                }

                requireActivity().runOnUiThread {
                    // The user may have left the page while the sizes were parsed.
                    view ?: return@runOnUiThread

                    // Both names now refer to the same list, and the adapter is built on it, so
                    // titles removed or added in valuesAssigning and the delete button change what
                    // the spinner lists.
                    spinnerTitlesArr = sizesArr
                    var spinner: Spinner = requireView().findViewById<Spinner>(R.id.spinner)
                    val spinnerAdapter: ArrayAdapter<*> =
                        ArrayAdapter<String>(
                            requireContext(),
                            R.layout.spinner_view_right,
                            spinnerTitlesArr
                        )

                    spinnerAdapter.setDropDownViewResource(R.layout.spinner_view_right)
                    val lp = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    lp.setMargins(10,40,10,10)
                    lp.gravity = Gravity.RIGHT

                    spinner.adapter = spinnerAdapter
                    // The +1 skips the blank entry; for example, an index of "0" selects position
                    // 1, the first size in the JSON.
                    spinner.setSelection(orderSizeIndex!!.toInt() + 1 )

                    spinner.onItemSelectedListener = object :
                        AdapterView.OnItemSelectedListener {
                        override fun onItemSelected(
                            parent: AdapterView<*>?,
                            view: View?,
                            pos: Int,
                            id: Long
                        ) {
                            // Choosing any real size adds its box, then resets the spinner to the
                            // blank entry so it can be used again; the reset reports position 0,
                            // which is ignored here.
                            if (pos != 0) {
                                valuesAssigning(pos)
                                spinner.setSelection(0)
                            }
                        }

                        override fun onNothingSelected(parent: AdapterView<*>?) {}
                    }
                }


            } catch (e: Exception) {
                Firebase.crashlytics.log("Product Details Json 2 Exception     $e")
                Log.d(TAG, "Product Details Json 2 Exception   $e")
            }
        }

        allSizesThread.start()

    }


    private var boxesViewArr = arrayListOf<View>()

    /**
     * Moves the size at spinner position pos into the cart and inflates a count box for it. For
     * example, with titles ["", "S", "M"], pos 2 takes allSizes[1] ("M"), adds its box, and
     * removes "M" from both lists, so it cannot be chosen twice.
     */
    internal fun valuesAssigning(pos:Int) {
        var box = layoutInflater.inflate(R.layout.add_product_size_box, null)
        sizecContainerLayout.addView(box)
        boxesViewArr.add(box)
        collectedOrders.add(allSizes[pos-1])
        val deleteBtn = box.findViewById<ImageButton>(R.id.size_delete_btn)
        val sizeName = box.findViewById<TextView>(R.id.order_size_txt)
        // Local to this box, so its listeners below read and reset its own count.
        val boxWantedGoodCountText = box.findViewById<TextView>(R.id.order_count_txt)
        val boxWantedGoodCountCleanBtn = box.findViewById<ImageButton>(R.id.order_count_clear_btn)
        // The tag holds the size's minNoSale; the clear button, the focus check, the text watcher
        // and orderSending all read the minimum from here.
        boxWantedGoodCountText.tag = allSizes[pos-1].minNoSale
        boxWantedGoodCountCleanBtn.setOnClickListener {
            boxWantedGoodCountText.setText(boxWantedGoodCountText.tag.toString())
        }
        sizeName.text = allSizes[pos-1].name
        boxWantedGoodCountText.setText(allSizes[pos-1].minNoSale.toString())
        // The title is removed at pos and the size at pos-1, which keeps the one-entry offset
        // between the two lists.
        spinnerTitlesArr.removeAt(pos)
        allSizes.removeAt(pos-1)
        // Finds the box's current index at click time, because earlier deletions shift positions.
        // It then returns the size to the end of both lists, so the spinner order can change while
        // positions still line up.
        deleteBtn.setOnClickListener {
            val inx = boxesViewArr.indexOf(box)
            spinnerTitlesArr.add(collectedOrders[inx].name)
            allSizes.add(collectedOrders[inx])
            collectedOrders.removeAt(inx)
            boxesViewArr.remove(box)
            sizecContainerLayout.removeView(box)
            calculating()
        }
        // When the field loses focus with a count below the minimum, it resets to the minimum and
        // shows it; an empty field is left alone.
        boxWantedGoodCountText.setOnFocusChangeListener { v, hasFocus ->
            val typedCount = boxWantedGoodCountText.text.toString()
            if (typedCount.isNotEmpty()){
                if (!hasFocus && boxWantedGoodCountText.text.toString().toInt() < boxWantedGoodCountText.tag.toString().toInt() ){
                    boxWantedGoodCountText.setText(boxWantedGoodCountText.tag.toString())
                    val minimumCountMsg = requireContext().resources.getString(R.string.minimum_coun_is)
                    Toast.makeText(requireContext(), minimumCountMsg +" "+ boxWantedGoodCountText.tag, Toast.LENGTH_SHORT).show()
                }else{
                    calculating()
                }
            }
        }
        boxWantedGoodCountText.setOnEditorActionListener { _, _, _ ->
            boxWantedGoodCountText.clearFocus()
            false
        }

        // Recalculates while typing only when the count is above the minimum. For example, with a
        // minimum of 5, typing 6 updates the totals, while 3 or 5 does not. Non-numeric text makes
        // toInt throw, and the exception is swallowed.
        boxWantedGoodCountText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                try {
                    if (boxWantedGoodCountText.text.toString().isNotEmpty()){
                        if (boxWantedGoodCountText.text.toString().toInt() > boxWantedGoodCountText.tag.toString().toInt() ){
                            calculating()
                        }else{
                            Log.i(TAG, "================= All Good ${boxWantedGoodCountText.text}")
                            Log.i(TAG, "================= All Good ${boxWantedGoodCountText.tag}")
                        }

                    }
                }catch (e:Exception){

                }
            }
            override fun beforeTextChanged(s: CharSequence?,start: Int,count: Int,after: Int) {}

            override fun onTextChanged(s: CharSequence?,start: Int,before: Int,count: Int) {}
        })
        // Totals are refreshed at once so the new box's default count, its minimum, is counted.
        calculating()
    }

    /**
     * Sums every box into a full total and a discounted total, writes both to the screen, and
     * rechecks the send button, since the box count may have changed.
     */
    private fun calculating() {
        fullPriceText = requireView().findViewById(R.id.order_total_price_txt)
        priceAfterDiscountText = requireView().findViewById(R.id.order_total_price_afte_discount_txt)
        var allPrice = 0
        var allPriceAfterDiscount  = 0
        Log.e(TAG, "specialDiscount = $specialDiscount")
        for (i in 0 until boxesViewArr.size ){
            // Reaches the count field by child position (child 1, then child 0, then child 0 of
            // the box), so this depends on the add_product_size_box layout keeping that structure.
            val boxText = (((((boxesViewArr[i] as ViewGroup).getChildAt(1) as ViewGroup).getChildAt(0)) as ViewGroup).getChildAt(0)) as EditText
            // The stored price is for a pack of minNoSale pieces, and integer division gives the
            // price of one piece; for example, a price of 10000 with a minimum of 3 gives 3333.
            val piecePrice = collectedOrders[i].price/collectedOrders[i].minNoSale
            // An empty count adds nothing.
            val pieceCount = boxText.text.toString().toIntOrNull() ?: 0
            val discountPercent = if (specialDiscount.toInt() > 0){specialDiscount.toInt()}else{collectedOrders[i].discount}
            if (discountPercent > 0 ){
                val priceBeforeDiscount = piecePrice * pieceCount
                allPrice += priceBeforeDiscount
                // The discount is a whole percentage with integer math; for example, 10 pieces at
                // 1000 is 10000, and 15 percent off gives 10000 - 1500 = 8500.
                val afterDiscountPrice = priceBeforeDiscount - (priceBeforeDiscount * discountPercent / 100 )
                allPriceAfterDiscount += afterDiscountPrice
            }else {
                val priceOfSingles = piecePrice * pieceCount
                allPrice += priceOfSingles
                allPriceAfterDiscount += priceOfSingles
            }
            if (boxesViewArr.size == 0){
                allPrice = 0
                allPriceAfterDiscount = 0
            }
        }

        // Groups digits by thousands before the number goes through convertArabic and gets the
        // currency suffix.
        val formatter = DecimalFormat("###,###,###")
        val fullTotalPriceALl = convertArabic(formatter.format(allPrice)).toString()+ " د.ع. "

        var fullTotalPriceAlldiscounted = convertArabic(formatter.format(allPriceAfterDiscount)).toString()+ " د.ع. "
        fullPriceText.text =  fullTotalPriceALl
        fullPriceDecimal = allPrice
        priceAfterDiscountText.text = fullTotalPriceAlldiscounted
        discountedPriceDecimal = allPriceAfterDiscount
        sendButtonActivityChecking()
    }

    /**
     * Acts only when the button is activated. It dims and disables the button before showing a
     * confirmation dialog that cannot be dismissed by tapping outside, and Cancel restores the
     * button.
     */
    private fun sendingData() {

        if (sendOrderButton.isActivated){

            sendOrderButton.alpha = 0.6f
            sendOrderButton.isClickable = false
            sendOrderButton.isActivated = false

            val alert = Dialog(requireContext())
            alert.requestWindowFeature(Window.FEATURE_NO_TITLE)
            alert.setCancelable(false)
            alert.setContentView(R.layout.alert_yes_no)
            alert.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val okBtn = alert.findViewById<Button>(R.id.alert_ok_btn)
            val cancelBtn = alert.findViewById<TextView>(R.id.alert_cancel_btn)

            okBtn.setOnClickListener {
                // Totals are refreshed one last time before the order is built.
                calculating()
                Log.i(TAG, "------------------------------------------------------")
                Log.i(TAG, "------------------------Sending DATA ------------------------------")
                Log.i(TAG, "------------------------------------------------------")
                progressDialog(requireContext(), true , "")

                // With a chosen image, the file is uploaded first and the order is posted from the
                // upload callback with the returned path; without one, the order is posted with
                // empty image fields.
                if (uploadedImageUri != null ){

                    val chosenImageUri = uploadedImageUri
                    val uploadUtility = UploadUtility(requireActivity())
                    uploadUtility.uploadFile(chosenImageUri!!) { imageName, imagePath, imageType ->
                        orderSending(imageName, imagePath, imageType)
                    }
                }else{
                    orderSending("", "" , "")
                }

                // The dialog closes at once while the upload or post continues in the background
                // behind the progress dialog.
                alert.dismiss()
            }

            cancelBtn.setOnClickListener {
                sendOrderButton.alpha = 1f
                sendOrderButton.isClickable = true
                sendOrderButton.isActivated = true
                alert.dismiss()
            }

            alert.show()


        }else{
            val errorMSG = requireContext().resources.getString(R.string.please_fill_all_feilds)
            Toast.makeText(requireContext(), errorMSG, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Packs the five values into the arguments bundle under the ARG_PARAM keys that onCreate reads
     * back.
     */
    companion object {
        @JvmStatic
        fun newInstance(orderName: String, sizesJson: String, sizesorderIndex: String, isSpecialOffer: Boolean = false, specialDiscount: String) =
            ProductBookFR().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, orderName)
                    putString(ARG_PARAM2, sizesJson)
                    putString(ARG_PARAM3, sizesorderIndex)
                    putBoolean(ARG_PARAM4,isSpecialOffer)
                    putString(ARG_PARAM5,specialDiscount)
                }
            }
    }
}
