/*
 * Drives the home screen: once its view exists it wires the section buttons, then either fetches
 * the dashboard from the network or shows counts saved by an earlier fetch, and it may jump
 * straight to a section named by a notification. Online, two background threads each request the
 * same dashboard URL: one rebuilds the image slider from the returned slider URLs, the other fills
 * the customer, order and product counters and the unread-message badge. Each thread posts its
 * view work back to the main thread. The slider's pager and page position live in the companion
 * object and are advanced by a timer through a main-looper handler, and stopping the fragment may
 * finish the whole activity.
 */
package iq.alkafeel.shamsalghary.sections

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.bumptech.glide.Glide
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

import iq.alkafeel.shamsalghary.R
import iq.alkafeel.shamsalghary.communication.MessangerAC
import iq.alkafeel.shamsalghary.complaints.ComplaintsFR
import iq.alkafeel.shamsalghary.news.NewsFR
import iq.alkafeel.shamsalghary.offers.OffersFR
import iq.alkafeel.shamsalghary.orders.MyOrdersFR
import iq.alkafeel.shamsalghary.utils.*

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Timer

import org.json.JSONObject

/**
 * Argument keys: newInstance writes them and onCreate reads them, so the two must stay paired.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class MainFragment : Fragment() {
   /**
    * Filled from the arguments; notification handling runs only when both the type and the body
    * are non-empty.
    */
   private var notificationBody : String? = null
   private var notificationType : String? = null
   /**
    * Unread-message badge, resolved in onViewCreated and null before that.
    */
   private var unReadMessagesTxt : TextView? = null
   /**
    * Last unread count from the dashboard; written on the dashLoading thread and reset to 0 when
    * the messenger is opened.
    */
   private var unreadMessagesCount = 0


   override fun onCreate(savedInstanceState: Bundle?) {
      super.onCreate(savedInstanceState)
      arguments?.let {
         notificationType = it.getString(ARG_PARAM1)
         notificationBody = it.getString(ARG_PARAM2)
      }
   }

   override fun onCreateView(
      inflater: LayoutInflater, container: ViewGroup?,
      savedInstanceState: Bundle?
   ): View? {
      // Inflate the layout for this fragment
      val view = inflater.inflate(R.layout.fragment_main, container, false)

      return view
   }

   override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
      super.onViewCreated(view, savedInstanceState)

      // Stores the host activity in a shared variable before the buttons and loaders run.
      mainActivity = requireActivity()

      // The buttons are looked up through the activity's view hierarchy, not through this
      // fragment's view.
      btnsLoadong()

      unReadMessagesTxt = requireView().findViewById(R.id.unread_messages_count_txt)

      val thisC = requireContext()

      // Online, the slider and counters come from the server; offline, saved counters are shown
      // and the slider starts at once with the placeholder list.
      if (isNetworkAvailable(thisC)){
         adsLoading()
         dashLoading()
      }
      // Offline Method
      else{
         val customersTxt = requireView().findViewById<TextView>(R.id.customers_number_txt)
         val requestsTxt  = requireView().findViewById<TextView>(R.id.requests_number_txt)
         val productsTxt  = requireView().findViewById<TextView>(R.id.products_count_txt)

         // These keys are the ones dashLoading saves under, with "0" when nothing was saved yet;
         // saved values already carry their label text, so they are shown as they are.
         val offlineClients  = loadString(requireContext(), "clientsCount", "0")
         val offlineRequests = loadString(requireContext(), "ordersCount", "0")
         val offlineProduct  = loadString(requireContext(), "productsCount", "0")

         customersTxt.text = offlineClients
         requestsTxt.text  = offlineRequests
         productsTxt.text  = offlineProduct



         // With the five "main_logo" placeholders, the slider shows the bundled logo five times.
         init()
      }

      //Notifications Handling
      if (!notificationBody.isNullOrEmpty() && !notificationType.isNullOrEmpty()){
         notificationHandling()
      }
   }



   private fun notificationHandling() {
      // Maps the notification type to a screen, and unmatched types do nothing. "offers" and
      // "myOffers" differ only in the first argument to OffersFR, and "complaints" and
      // "suggestion" pass 1 and 0 to ComplaintsFR. Each fragment replaces the full-screen
      // container and goes on the back stack, so Back returns here.
      when(notificationType){
         // Offers Section
         "offers" -> {
            val transaction = requireActivity().supportFragmentManager
               .beginTransaction()
               .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_right_out, R.anim.slide_in_right, R.anim.slide_out_right)
            transaction.replace(R.id.main_fullscreen_container, OffersFR.newInstance("1",""))
            transaction.addToBackStack(null)
            transaction.commit()
         }

         // My Orders
         "orders" -> {
            val transaction = requireActivity().supportFragmentManager
               .beginTransaction()
               .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_right_out, R.anim.slide_in_right, R.anim.slide_out_right)
            transaction.replace(R.id.main_fullscreen_container, MyOrdersFR.newInstance("",""))
            transaction.addToBackStack(null)
            transaction.commit()
         }

         // My Offers
         "myOffers" -> {
            val transaction = requireActivity().supportFragmentManager
               .beginTransaction()
               .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_right_out, R.anim.slide_in_right, R.anim.slide_out_right)

            transaction.replace(R.id.main_fullscreen_container, OffersFR.newInstance("2",""))
            transaction.addToBackStack(null)
            transaction.commit()
         }

         // Complains
         "complaints" -> {
            val transaction = requireActivity().supportFragmentManager
               .beginTransaction()
               .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_right_out, R.anim.slide_in_right, R.anim.slide_out_right)
            transaction.replace(R.id.main_fullscreen_container, ComplaintsFR.newInstance(1,""))
            transaction.addToBackStack(null)
            transaction.commit()
         }

         // News Section
         "news" -> {
            val transaction = requireActivity().supportFragmentManager
               .beginTransaction()
               .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_right_out, R.anim.slide_in_right, R.anim.slide_out_right)
            transaction.replace(R.id.main_fullscreen_container, NewsFR.newInstance("",""))
            transaction.addToBackStack(null)
            transaction.commit()
         }

         // Messages
         "message" -> {
            // Messages open a separate activity rather than a fragment, so this case needs no
            // transaction.
            startActivity(Intent(requireContext(), MessangerAC::class.java))
         }

         // Suggestions
         "suggestion" -> {
            val transaction = requireActivity().supportFragmentManager
               .beginTransaction()
               .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_right_out, R.anim.slide_in_right, R.anim.slide_out_right)
            transaction.replace(R.id.main_fullscreen_container, ComplaintsFR.newInstance(0,""))
            transaction.addToBackStack(null)
            transaction.commit()
         }

      }
   }

   /**
    * Placeholder names shown until the server's sliders arrive; ViewPagerAdapter turns this name
    * into a bundled drawable instead of treating it as a URL.
    */
   private var urls = mutableListOf<String>("main_logo", "main_logo", "main_logo", "main_logo", "main_logo")

   /**
    * Fetches the dashboard on a new thread, keeps only the slider image URLs, then starts the
    * slider on the main thread.
    */
   private fun adsLoading() {
      val thisFr = this
      Thread{
         try {
            val dashUrl = resources.getString(R.string.dashUrl)
            Log.e(TAG, dashUrl)
            val urlConnection = URL(dashUrl).openConnection() as HttpURLConnection
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            // Every dashboard request carries the user's access token, the client type and the
            // build name as headers.
            urlConnection.setRequestProperty("Authorization", "bearer ${theUser.accessToken}")
            urlConnection.setRequestProperty("ClientType", "Android")
            urlConnection.setRequestProperty("version", buildName)
            urlConnection.requestMethod = "GET"

            // A non-200 response's error body is read instead; if it lacks result.sliders, parsing
            // throws into the catch below, and init is not called from this path.
            val inputStream = if (urlConnection.responseCode==200) urlConnection.inputStream else urlConnection.errorStream
            val bufferedReader = BufferedReader(InputStreamReader(inputStream))
            //get REsponse as JSON string
            val responseJSON: String = bufferedReader.use{
               // Lines are joined without separators, which keeps the JSON valid as long as it
               // does not depend on line breaks inside strings.
               StringBuffer().apply {
                  var inputLine = it.readLine()
                  while (inputLine != null) {
                     append(inputLine)
                     inputLine = it.readLine()
                  }
               }.toString()
            }
            val sliderArray = JSONObject(responseJSON).getJSONObject("result").getJSONArray("sliders")
            // Replaced with a fresh list, so it holds only the server's image URLs, in the
            // server's order.
            urls.clear()
            urls = mutableListOf()
            for (i in 0 until sliderArray.length()){
               val imageLink = sliderArray.getJSONObject(i).getString("imageUrl")
               urls.add(imageLink)
            }
            // init touches views, so it runs on the main thread, and it is skipped if the view was
            // destroyed while the request ran. If the fragment is already detached,
            // requireActivity throws and the catch logs it.
            thisFr.requireActivity().runOnUiThread {
               thisFr.view ?: return@runOnUiThread
               thisFr.init()
            }


         }catch (e: Exception){
            Firebase.crashlytics.log("Main Ads Exception   "+e)
            Log.d(TAG, "Main Ads Exception   "+e)

         }
      }.start()
   }

   /**
    * Fetches the same dashboard on its own thread for the counters and the unread badge, saves
    * numeric counts for offline use and writes the counter views.
    */
   private fun dashLoading() {
      val thisFr = this
      Thread{
         try {
            val dashUrl = resources.getString(R.string.dashUrl)
            Log.e(TAG, dashUrl)
            val urlConnection = URL(dashUrl).openConnection() as HttpURLConnection
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            urlConnection.setRequestProperty("Authorization", "bearer ${theUser.accessToken}")
            urlConnection.setRequestProperty("ClientType", "Android")
            urlConnection.setRequestProperty("version", buildName)
            urlConnection.requestMethod = "GET"

            val inputStream = if (urlConnection.responseCode==200) urlConnection.inputStream else urlConnection.errorStream
            val bufferedReader = BufferedReader(InputStreamReader(inputStream))
            //get REsponse as JSON string
            val responseJSON: String = bufferedReader.use{
               StringBuffer().apply {
                  var inputLine = it.readLine()
                  while (inputLine != null) {
                     append(inputLine)
                     inputLine = it.readLine()
                  }
               }.toString()
            }
            val resultObj = JSONObject(responseJSON).getJSONObject("result")
            // Each counter is the server value followed by a label from the string resources; a
            // clientsCount of "120" becomes "120" plus two spaces and the customers label.
            val clientsCount  = resultObj.getString("clientsCount") + "  "+ requireActivity().resources.getString(R.string.customers)
            val ordersCount   = resultObj.getString("ordersCount")  + "   "+requireActivity().resources.getString(R.string.requests)
            val productsCount = resultObj.getString("productsCount")+ "   "+requireActivity().resources.getString(R.string.product)
            // The field is written from this background thread, and the local copy gives the
            // posted lambda this response's value.
            unreadMessagesCount = resultObj.getInt("unreadMessagesCount")
            val unreadCount = unreadMessagesCount

            // Views may only be touched on the main thread
            thisFr.requireActivity().runOnUiThread {
               // The badge appears only for a positive count; zero or less hides it with
               // INVISIBLE, which keeps its layout space.
               if (unreadCount > 0){
                  unReadMessagesTxt?.text = unreadCount.toString()
                  unReadMessagesTxt?.visibility = View.VISIBLE
               }else
                  unReadMessagesTxt?.visibility = View.INVISIBLE
            }


            // Saving offline
            if (resultObj.getString("clientsCount").isNumeric() && resultObj.getString("ordersCount").isNumeric()){
               saveString(requireContext(),clientsCount, "clientsCount")
               saveString(requireContext(),ordersCount, "ordersCount")
               saveString(requireContext(),productsCount, "productsCount")
            }

            // Unlike the badge update above, this post first checks that the view still exists
            // before looking up the counter views.
            thisFr.requireActivity().runOnUiThread {
               thisFr.view ?: return@runOnUiThread
               val customersTxt = requireView().findViewById<TextView>(R.id.customers_number_txt)
               val requestsTxt = requireView().findViewById<TextView>(R.id.requests_number_txt)
               val productsTxt = requireView().findViewById<TextView>(R.id.products_count_txt)
               customersTxt.text = clientsCount
               requestsTxt.text  = ordersCount
               productsTxt.text  = productsCount
            }


         }catch (e: Exception){
            Log.d(TAG, "Main Dash ADS Exception   "+e)
            Firebase.crashlytics.log("Main Dash ADS Exception    "+e)

         }
      }.start()



   }

   /**
    * Products opens for anyone; every other button requires isUserAuthorized and otherwise shows
    * alertingNotAuthorised. Complaints and We Care both open ComplaintsFR, with 1 and 2 as the
    * first argument.
    */
   private fun btnsLoadong() {

      val tempFr = this
      val productsBtn   : Button = requireActivity().findViewById(R.id.sections_btn1_products)
      val myOrdersBtn   : Button = requireActivity().findViewById(R.id.sections_btn2_my_orders)
      val onlineBtn     : Button = requireActivity().findViewById(R.id.sections_btn4_online)
      val complainsBtn  : Button = requireActivity().findViewById(R.id.sections_btn5_complains)
      val offersBtn     : Button = requireActivity().findViewById(R.id.sections_btn6_offers)
      val wecareBtn     : Button = requireActivity().findViewById(R.id.sections_btn7_wecare)

      // Products
      productsBtn.setOnClickListener{
         val transaction = requireActivity().supportFragmentManager
                 .beginTransaction()
                 .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_right_out, R.anim.slide_in_right, R.anim.slide_out_right)


         transaction.replace(R.id.main_fullscreen_container, OurProductsFR.newInstance("",""))

         transaction.addToBackStack(null)
         transaction.commit()
      }

      // My Orders
      myOrdersBtn.setOnClickListener{
         if (isUserAuthorized){
            val transaction = requireActivity().supportFragmentManager
                    .beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_right_out, R.anim.slide_in_right, R.anim.slide_out_right)


            transaction.replace(R.id.main_fullscreen_container, MyOrdersFR.newInstance("",""))

            transaction.addToBackStack(null)
            transaction.commit()
         }else{
            alertingNotAuthorised(requireContext())
         }


      }

      // My Complains
      complainsBtn.setOnClickListener{
         if (isUserAuthorized){
            val transaction = requireActivity().supportFragmentManager
                    .beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_right_out, R.anim.slide_in_right, R.anim.slide_out_right)


            transaction.replace(R.id.main_fullscreen_container, ComplaintsFR.newInstance(1,""))

            transaction.addToBackStack(null)
            transaction.commit()
         }else{
            alertingNotAuthorised(requireContext())
         }


      }

      // Offers
      offersBtn.setOnClickListener{
         if (isUserAuthorized){
            val transaction = requireActivity().supportFragmentManager
                    .beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_right_out, R.anim.slide_in_right, R.anim.slide_out_right)


            transaction.replace(R.id.main_fullscreen_container, OffersFR.newInstance("2",""))

            transaction.addToBackStack(null)
            transaction.commit()
         }else{
            alertingNotAuthorised(requireContext())
         }


      }

      // WE CARE
      wecareBtn.setOnClickListener{
         if (isUserAuthorized){
            val transaction = requireActivity().supportFragmentManager
                    .beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_right_out, R.anim.slide_in_right, R.anim.slide_out_right)


            transaction.replace(R.id.main_fullscreen_container, ComplaintsFR.newInstance(2,""))

            transaction.addToBackStack(null)
            transaction.commit()
         }else{
            alertingNotAuthorised(requireContext())
         }


      }

      // ONLIne
      onlineBtn.setOnClickListener{
         if (isUserAuthorized){
            // Clears the badge locally before the messenger opens; the next dashLoading run sets
            // it again from the server.
            unreadMessagesCount = 0
            unReadMessagesTxt?.visibility = View.INVISIBLE
           val intent = Intent(requireContext(), MessangerAC::class.java)
            tempFr.startActivity(intent)
         }else{
            alertingNotAuthorised(requireContext())
         }

      }

   }

   /**
    * May close the activity when this fragment stops, depending on what is left in the fragment
    * manager and on the isMessaging and isAuthing flags.
    */
   override fun onStop() {

      val lastFragId = getVisibleFragment()
      // && binds tighter than ||, so the activity finishes when the topmost fragment's id is 0 or
      // allFragments is empty, and in both cases only while neither isMessaging nor isAuthing is
      // set.
      if (lastFragId != null && lastFragId == 0 && !isMessaging && !isAuthing || allFragments.size == 0 && !isMessaging && !isAuthing){
         this.requireActivity().finish()
         Log.i(TAG, "Stop = $lastFragId")
      }


      super.onStop()
   }

   /**
    * Returns the id of the last fragment in the manager's list, which is the container id it was
    * added to, or 0. An empty list makes last() throw, so it returns 0 too, and the result is
    * never null.
    */
   private fun getVisibleFragment(): Int?{
      return try {
         val fragments = requireActivity().supportFragmentManager.fragments
         fragments.last().id
      }catch (e:Exception){
         0
      }

   }


   companion object {
      /**
       * Shared by every MainFragment instance; each init call overwrites it with the pager found
       * in the activity.
       */
      var mPager : ViewPager2? = null
      /**
       * Kept in the companion, so the slide position carries over to a new instance of the
       * fragment.
       */
      var currentPage = 0
      /**
       * Set by init to the number of slider entries and used as the turning point of the
       * auto-slide.
       */
      private var NUM_PAGES = 0

      /**
       * Use this factory method to create a new instance of
       * this fragment using the provided parameters.
       *
       * @param notificationType Type of the notification to open.
       * @param notificationBody Body of the notification.
       * @return A new instance of fragment MainFragment.
       */
      @JvmStatic
      fun newInstance(notificationType: String?, notificationBody: String?) =
         MainFragment().apply {
            arguments = Bundle().apply {
               putString(ARG_PARAM1, notificationType)
               putString(ARG_PARAM2, notificationBody)
            }
         }
   }


   // IMAGES ANIMATION
   private var slidingDirection = 1
   private val slideSpeed = 5000
   /**
    * Builds the slider: it sets the adapter over urls, adds one indicator dot per entry, starts
    * the timed auto-slide and registers the indicator callback.
    */
   private fun init() {
      mPager = requireActivity().findViewById(R.id.pager)

      mPager?.adapter = ViewPagerAdapter(urls, requireContext())
      mPager?.orientation = ViewPager2.ORIENTATION_HORIZONTAL

      NUM_PAGES = urls.size

      // Indicators
      val indicatorView = requireView().findViewById<LinearLayout>(R.id.indicator_layout)
      val inflater = requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
      val viewArray = ArrayList<View>()
      // One dot per entry, added in page order; viewArray goes to IndicatorPageCallback in that
      // same order.
      for (i in urls){
         val view = inflater.inflate(R.layout.item_circle, null)
         indicatorView.addView(view)
         viewArray.add(view)
      }


      // Auto start of viewpager
       val handler = Handler(Looper.getMainLooper())
       // Moves back and forth: with NUM_PAGES 5 and currentPage 0, the value goes 1, 2, 3, 4, 5;
       // at 5 the direction flips to -1 and it goes back down to 0, where it flips to +1 again.
       val update = Runnable {
           if (currentPage == NUM_PAGES) {
               slidingDirection = -1
           } else if (currentPage == 0) {
               slidingDirection = 1
           }
           currentPage += slidingDirection
           mPager!!.setCurrentItem(currentPage, true)
       }
      val timer = Timer()
      // The first slide comes after 5000 ms and then repeats every 5000 ms; the update runnable
      // goes to SlideTimerTask together with the main-looper handler.
      timer.schedule(SlideTimerTask(handler, update), slideSpeed.toLong(), slideSpeed.toLong())
      // The pager stays hidden while it is stepped through every index and back to page 0, then it
      // is shown again.
      mPager!!.visibility = View.INVISIBLE
      for (i in 0..urls.size){
         mPager!!.setCurrentItem(i, true)
      }
      mPager!!.setCurrentItem(0, true)
      mPager!!.visibility = View.VISIBLE
      // The callback is registered after the reset to page 0, so the steps above do not reach the
      // indicators.
      mPager!!.registerOnPageChangeCallback(IndicatorPageCallback(viewArray))
   }

   /**
    * Pages for the slider: the entry "main_logo" is loaded as a bundled drawable found by name,
    * and any other entry is loaded by Glide as an image URL.
    */
   class ViewPagerAdapter(private val dataValue : List<String>, private val context: Context) : RecyclerView.Adapter<ViewPagerAdapter.ViewPagerViewHolder>(){


      inner class ViewPagerViewHolder(view : View) : RecyclerView.ViewHolder(view){
         val adImage: ImageView = itemView.findViewById(R.id.image)
         val playBtn: ImageView = itemView.findViewById(R.id.slider_play_img)
         val progBar: ProgressBar = itemView.findViewById(R.id.slider_progbar)
      }

      override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewPagerViewHolder {
         val view = LayoutInflater.from(parent.context).inflate(R.layout.slidingimages_layout,parent,false)
         return ViewPagerViewHolder(view)
      }

      override fun getItemCount(): Int {
         return dataValue.size
      }

      override fun onBindViewHolder(holder: ViewPagerViewHolder, position: Int) {
         // Holders are recycled, so the play icon and progress bar are hidden again on every bind;
         // nothing in this adapter shows them.
         holder.playBtn.visibility = View.INVISIBLE
         holder.progBar.visibility = View.INVISIBLE

         if (dataValue[position] == "main_logo"){
            // Resolves the drawable resource by its name at run time, because the entry holds a
            // name rather than a resource id.
            val resId = context.resources.getIdentifier(dataValue[position], "drawable", context.packageName)
            val drawable = resId.let {
               ResourcesCompat.getDrawable(context.resources, it, null)
            }
            Glide.with(context).load(drawable!!).into(holder.adImage)
         }
         else{
            Glide.with(context).load(dataValue[position]).into(holder.adImage)
         }

         }
   }
}
