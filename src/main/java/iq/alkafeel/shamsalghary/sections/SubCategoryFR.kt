/*
 * Shows one level of a category tree as a paged list with two categories per row, and opens either
 * a deeper level of the same screen or a product list when a cell is tapped. newInstance packs the
 * parent id and two titles into arguments, and onCreate unpacks them. onViewCreated wires the
 * views and starts the first load. sectionparsing fetches one page on a background thread, pairs
 * the items, and hands them to the UI thread; sectionLoading then builds SectionAdapter over the
 * shared allData list or refreshes it. A scroll listener requests further pages, guarded by
 * isPageLoading, pageIndex and totalPostsNumber.
 */
package iq.alkafeel.shamsalghary.sections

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
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.squareup.picasso.Picasso
import iq.alkafeel.shamsalghary.R
import iq.alkafeel.shamsalghary.utils.ItemProduct
import iq.alkafeel.shamsalghary.utils.TAG
import iq.alkafeel.shamsalghary.utils.allFragments
import iq.alkafeel.shamsalghary.utils.getThumbImage
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

class SubCategoryFR : Fragment() {
    /**
     * Parent category id sent as the ParentId query parameter, read from the "param1" argument.
     */
    private var paremtId: String? = null
    /**
     * Title of this level, from "param3"; shown in the header only when present, and later read
     * back from the header as the back-button label of any level opened from here.
     */
    private var pageTitleStr: String? = null
    /**
     * Back-button label from "param2": the title of the level that opened this one.
     */
    private var prevPageTitleStr: String? = null

    /**
     * Item count from the server's "count" field, overwritten by every page; compared against the
     * row count of allData to decide whether another page exists.
     */
    var totalPostsNumber: Int = 0
    /**
     * Last requested page number; starts at 0 and is incremented before each request, so the first
     * request asks for pageIndex=1.
     */
    var pageIndex = 0
    /**
     * Set by the first scroll-triggered load and not cleared afterwards; while false,
     * sectionLoading builds a new adapter, and once true it only notifies the existing one.
     */
    var isLoadingMore = false
    /** True while a page request runs, so that scrolling starts no second one. */
    private var isPageLoading = false

    private var progressBar: ProgressBar? = null
    /**
     * Rows of the list, each a two-element list (left, right) whose right item may be an empty
     * placeholder. The adapter holds this same list object, so rows appended here show up after
     * notifyDataSetChanged.
     */
    private var allData = ArrayList<List<ItemProduct>>()
    private var pageTitle: TextView?=null
    private var sectionRV: RecyclerView? = null
    private var backButton: Button?=null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            paremtId = it.getString("param1")
            pageTitleStr = it.getString("param3")
            prevPageTitleStr = it.getString("param2")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_sub_category_f_r, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.e(TAG, "--------------------------- 222222222222222222222222222 --------------------------------")
        // Views are looked up once and kept in nullable fields; the background load checks view
        // before touching them.
        progressBar = requireView().findViewById(R.id.sub_category_progbar)
        pageTitle = requireView().findViewById(R.id.subcat_page_title)
        sectionRV = requireView().findViewById(R.id.sub_section_rv)
        backButton = requireView().findViewById(R.id.subcat_backbtn)

        // Going back pops this fragment, because each level is added on the back stack by the
        // adapter.
        backButton?.setOnClickListener {
            requireActivity().onBackPressed()
        }
        sectionRV?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // you have reached to the bottom of your recycler view
                if (!recyclerView.canScrollVertically(1)) {
                    // A new page starts only when no request runs and rows are at most half the
                    // item count, since each row holds two items. Example: count 25 gives a limit
                    // of 12; after pages 1 and 2 there are 10 rows, so page 3 loads; it returns 5
                    // items as 3 rows, giving 13, and loading stops.
                    if (!isPageLoading && allData.size <= totalPostsNumber / 2) {
                        if (totalPostsNumber > allData.size) {
                            isLoadingMore = true
                            Log.i(TAG,"Load more")
                            sectionparsing()
                        }
                    }
                }
            }
        })

        backButton?.text = prevPageTitleStr
        if (pageTitleStr != null){
            pageTitle?.text = pageTitleStr
            pageTitle?.visibility = View.VISIBLE
        }
        // Registers this fragment in the shared allFragments collection.
        allFragments.add(this)
        // First load; isLoadingMore is still false here, so its result creates the adapter.
        sectionparsing()

    }

    /**
     * Fetches the next page of children of paremtId. It must be called on the main thread, because
     * it sets the loading flag and the progress bar before the network work moves to a new thread.
     */
    private fun sectionparsing() {

        // Set before the thread starts so that the scroll listener sees it at once and starts no
        // second request.
        isPageLoading = true
        progressBar?.visibility = View.VISIBLE
        pageIndex++
        Thread {
            try {
                // Each request asks for at most 10 children; the base address comes from the
                // categoriesUrl string resource.
                val urlStr = resources.getString(R.string.categoriesUrl) + "?ParentId=" + paremtId + "&pageSize=10&pageIndex=" + pageIndex
                Log.i(TAG, urlStr)
                // A blocking read of the whole response body; Android does not allow network calls
                // on the main thread, which is why this runs on its own thread.
                val response = URL(urlStr).readText()
                // Expects an object with result.count and result.data; a missing key throws
                // JSONException, which the catch below handles.
                val result = JSONObject(response).getJSONObject("result")
                totalPostsNumber = result.getInt("count")
                val data = result.getJSONArray("data")

                // An empty parent only hides the progress bar here. Parsing goes on over the empty
                // array, and the UI step below shows the no-content toast if allData is still
                // empty.
                if (totalPostsNumber == 0){
                    requireActivity().runOnUiThread {
                        view ?: return@runOnUiThread
                        val msg = requireActivity().resources.getString(R.string.there_is_no_content)
                        Log.e(TAG,msg)
                        progressBar?:return@runOnUiThread
                        progressBar?.visibility = View.INVISIBLE
                    }
                }
                Log.e(TAG, "data.length() ====================== " + data.length())
                // The page's rows join allData on the UI thread, where the list reads it.
                val rows = ArrayList<List<ItemProduct>>()
                // Items are shown two per row
                for (i in 0 until data.length() - 1 step 2) {
                    if (data.length() > 1) {
                        val firstId = data.getJSONObject(i).getInt("id")
                        val firstTitle = data.getJSONObject(i).getString("name")
                        val firstImage = data.getJSONObject(i).getString("imageUrl")
                        val firstProductDate = data.getJSONObject(i).getString("created")
                        val firstParentId = data.getJSONObject(i).getString("parentId")
                        val firstHaveProducts = data.getJSONObject(i).getBoolean("haveProducts")
                        val firstProducts = data.getJSONObject(i).getJSONArray("products")

                        val secondId = data.getJSONObject(i + 1).getInt("id")
                        val secondTitle = data.getJSONObject(i + 1).getString("name")
                        val secondImage = data.getJSONObject(i + 1).getString("imageUrl")
                        val secondProductDate = data.getJSONObject(i + 1).getString("created")
                        val secondParentId = data.getJSONObject(i + 1).getString("parentId")
                        val secondHaveProducts = data.getJSONObject(i + 1).getBoolean("haveProducts")
                        val secondProducts = data.getJSONObject(i + 1).getJSONArray("products")

                        // ItemProduct takes id, title, image, parentId, haveProducts, products,
                        // then the created date last, even though the date is read earlier.
                        rows.add(
                            listOf(
                                ItemProduct(
                                    firstId,
                                    firstTitle,
                                    firstImage,
                                    firstParentId,
                                    firstHaveProducts,
                                    firstProducts,
                                    firstProductDate
                                ),
                                ItemProduct(
                                    secondId,
                                    secondTitle,
                                    secondImage,
                                    secondParentId,
                                    secondHaveProducts,
                                    secondProducts,
                                    secondProductDate
                                )
                            )
                        )
                    }
                }

                // An odd last item is paired with an empty placeholder
                if (data.length() % 2 == 1) {
                    // With 5 items this is 4, the single item that the loop left out.
                    val lastIndex = data.length() - 1
                    val firstId = data.getJSONObject(lastIndex).getInt("id")
                    val firstTitle = data.getJSONObject(lastIndex).getString("name")
                    val firstImage = data.getJSONObject(lastIndex).getString("imageUrl")
                    val firstProductDate = data.getJSONObject(lastIndex).getString("created")
                    val firstParentId = data.getJSONObject(lastIndex).getString("parentId")
                    val firstHaveProducts = data.getJSONObject(lastIndex).getBoolean("haveProducts")
                    val firstProducts = data.getJSONObject(lastIndex).getJSONArray("products")

                    // The placeholder has an empty image and an empty title; onBindViewHolder uses
                    // these to hide the right cell and its button.
                    rows.add(
                        listOf(
                            ItemProduct(
                                firstId,
                                firstTitle,
                                firstImage,
                                firstParentId,
                                firstHaveProducts,
                                firstProducts,
                                firstProductDate
                            ),
                            ItemProduct(
                                0,
                                "",
                                "",
                                 "",
                                false,
                                JSONArray(),
                                ""
                            )
                        )
                    )
                }

                // Rows are appended only after the whole page has parsed, so a JSON error partway
                // through adds nothing from that page.
                requireActivity().runOnUiThread {
                    // The rows are kept and the flag is cleared even when the view is gone.
                    allData.addAll(rows)
                    Log.e(TAG, "allData.size ================ " + allData.size)
                    isPageLoading = false
                    // The user may have left the page while the request ran.
                    view ?: return@runOnUiThread
                    // An empty list after loading shows a toast; otherwise the list is built or
                    // refreshed.
                    if (allData.size > 0) {
                        sectionLoading()
                    } else
                        Toast.makeText(requireContext(), R.string.there_is_no_content, Toast.LENGTH_SHORT)
                            .show()
                }
            } catch (e: Exception) {
                // Any network or JSON failure ends this load here. The progress bar is hidden, a
                // message shown, and pageIndex stepped back, so the next load asks for this page again.
                Firebase.crashlytics.log("Subcat Exception   $e")
                Log.d(TAG, "Subcat Exception   $e")
                // activity? lets a fragment that is no longer attached skip the UI step.
                activity?.runOnUiThread {
                    // Example: if page 3 fails, pageIndex returns to 2, and the next scroll to the
                    // bottom requests page 3 again.
                    pageIndex--
                    isPageLoading = false
                    view ?: return@runOnUiThread
                    progressBar?.visibility = View.INVISIBLE
                    Toast.makeText(requireContext(), R.string.error_occured_please_try_again, Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * Hides the progress bar. On the first call it sets the layout manager and an adapter over
     * allData; on later calls it redraws the whole list.
     */
    private fun sectionLoading() {
        progressBar?.visibility = View.INVISIBLE

        if (isLoadingMore) {
            sectionRV?.adapter?.notifyDataSetChanged()
        } else {
            sectionRV?.layoutManager = LinearLayoutManager(requireContext())
            // The adapter reads this TextView's text at click time to label the back button of the
            // next level.
            val sectionAdapter = SectionAdapter(allData, requireActivity(),pageTitle!!)
            sectionRV?.adapter = sectionAdapter
        }

    }



    /**
     * The argument keys must match those read in onCreate: param1 is the parent id, param2 the
     * previous title, and param3 this page's title.
     */
    companion object {
        @JvmStatic
        fun newInstance(paremtId: String,prevPageTitle:String, pageTitleStr: String) =
            SubCategoryFR().apply {
                arguments = Bundle().apply {
                    putString("param1", paremtId)
                    putString("param2", prevPageTitle)
                    putString("param3", pageTitleStr)
                }
            }
    }

    /**
     * Binds each two-item row to one item_section view, and opens the next level or a product list
     * when a cell is tapped.
     */
    class SectionAdapter(
        private val mList: ArrayList<List<ItemProduct>>,
        val activity: FragmentActivity,
        val pageTitleTxt: TextView
    ) : RecyclerView.Adapter<SectionAdapter.ViewHolder>() {

        //This method will inflate the custom layout and return as viewholder
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view =
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_section, parent, false)
            return ViewHolder(view)

        }
        // This method will set the textview text
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {

            // The left cell is always filled; its image address goes through getThumbImage before
            // Picasso loads it.
            Picasso.get().load(getThumbImage(mList[position][0].image))
               .into(holder.imageView1)
            holder.textView1.text = mList[position][0].title

            // An empty image marks the placeholder. Visibility is set in both branches because a
            // recycled holder may still carry the state of another row.
            if (mList[position][1].image.isNotEmpty()) {
                holder.imageView2.visibility = View.VISIBLE
                holder.textView2.visibility = View.VISIBLE
                Picasso.get().load(getThumbImage(mList[position][1].image))
                   .into(holder.imageView2)
                holder.textView2.text = mList[position][1].title
            } else {

                holder.imageView2.visibility = View.INVISIBLE
                holder.textView2.visibility = View.INVISIBLE
            }
            // Each button is tagged with its item's id; the placeholder's id is 0.
            holder.itembtn1.tag = mList[position][0].id
            holder.itembtn2.tag = mList[position][1].id
            // The listener captures the position of this bind and is replaced on every rebind. An
            // item with products opens CertainProductsFR with its products array as a JSON string;
            // any other item opens a nested SubCategoryFR that uses this item's id as its parent.
            // Both are added over main_fullscreen_container and put on the back stack, so the
            // current level stays underneath. The header text becomes the back-button label of the
            // new screen.
            holder.itembtn1.setOnClickListener {
                if (mList[position][0].haveProducts) {
                    Log.i(TAG, "Load Products")
                    activity.supportFragmentManager.beginTransaction().apply {
                        setCustomAnimations(
                            R.anim.slide_in_right, R.anim.slide_right_out,
                            R.anim.slide_in_right, R.anim.slide_out_right
                        )
                        add(
                            R.id.main_fullscreen_container, CertainProductsFR.newInstance(
                                mList[position][0].products.toString(),
                                pageTitleTxt.text.toString(),
                                mList[position][0].title
                            )
                        )
                        addToBackStack(null)
                        commit()
                    }
                }
                else
                {
                    activity.supportFragmentManager.beginTransaction().apply {
                        setCustomAnimations(
                            R.anim.slide_in_right, R.anim.slide_right_out,
                            R.anim.slide_in_right, R.anim.slide_out_right
                        )
                        add(
                            R.id.main_fullscreen_container, SubCategoryFR.newInstance(
                                mList[position][0].id.toString(),
                                pageTitleTxt.text.toString(),
                                mList[position][0].title
                            )
                        )
                        addToBackStack(null)
                        commit()
                    }
                }
                }

            // Same navigation for the right item; the placeholder's button is hidden below and
            // cannot be tapped.
            holder.itembtn2.setOnClickListener {
                if (mList[position][1].haveProducts) {
                    Log.i(TAG, "Load Products")
                    activity.supportFragmentManager.beginTransaction().apply {
                        setCustomAnimations(
                            R.anim.slide_in_right, R.anim.slide_right_out,
                            R.anim.slide_in_right, R.anim.slide_out_right
                        )
                        add(
                            R.id.main_fullscreen_container, CertainProductsFR.newInstance(
                                mList[position][1].products.toString(),
                                pageTitleTxt.text.toString(),
                                mList[position][1].title
                            )
                        )
                        addToBackStack(null)
                        commit()
                    }
                }
                else {
                    activity.supportFragmentManager.beginTransaction().apply {
                        setCustomAnimations(
                            R.anim.slide_in_right, R.anim.slide_right_out,
                            R.anim.slide_in_right, R.anim.slide_out_right
                        )
                        add(
                            R.id.main_fullscreen_container, SubCategoryFR.newInstance(
                                mList[position][1].id.toString(),
                                pageTitleTxt.text.toString(),
                                mList[position][1].title
                            )
                        )
                        addToBackStack(null)
                        commit()
                    }
                }

            }

            // Uses the empty title, not the image, to hide the right button; it is set in both
            // branches for recycled holders.
            if (mList[position][1].title.isEmpty())
                holder.itembtn2.visibility = View.INVISIBLE
            else
                holder.itembtn2.visibility = View.VISIBLE

        }

        // This Method will return the size of the list
        override
        /**
         * Counts rows, not items, so 5 items give 3.
         */
        fun getItemCount(): Int {
                return mList.size
        }

        // The ViewHolder class holds the view
        class ViewHolder(ItemView: View) : RecyclerView.ViewHolder(ItemView) {
            /**
             * The two cells' views are looked up once for each inflated row and reused on every
             * bind.
             */
            val imageView1: ImageView = itemView.findViewById(R.id.img1)
            val textView1: TextView = itemView.findViewById(R.id.title_txt1)
            val imageView2: ImageView = itemView.findViewById(R.id.img2)
            val textView2: TextView = itemView.findViewById(R.id.title_txt2)
            val itembtn1: Button = itemView.findViewById(R.id.sections_btn1)
            val itembtn2: Button = itemView.findViewById(R.id.sections_btn2)
        }
    }
}
