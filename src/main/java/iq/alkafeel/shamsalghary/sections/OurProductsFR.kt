/*
 * Shows a paged list of product sections from the server, two per row, and opens either a product
 * list or a subsection screen when a section is tapped. onViewCreated binds the views, adds a
 * scroll listener and requests the first page. sectionparsing fetches and parses each page on a
 * background thread, then hands the rows to the UI thread, where sectionLoading builds the adapter
 * or refreshes it. The adapter holds the same list as allData, so rows appended to allData appear
 * after a notify. pageIndex goes up before each request and back down on failure, and
 * isPageLoading keeps requests from overlapping.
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
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.squareup.picasso.Picasso
import iq.alkafeel.shamsalghary.R
import iq.alkafeel.shamsalghary.utils.ItemProduct
import iq.alkafeel.shamsalghary.utils.TAG
import iq.alkafeel.shamsalghary.utils.allFragments
import iq.alkafeel.shamsalghary.utils.buildName
import iq.alkafeel.shamsalghary.utils.getThumbImage
import iq.alkafeel.shamsalghary.utils.theUser
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Bundle keys written by newInstance and read back in onCreate.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"


class OurProductsFR : Fragment() {
    private var param1: String? = null
    private var param2: String? = null
    /**
     * Each element is one row of exactly two ItemProduct; when a page has an odd number of
     * sections, the last row's second item is a blank placeholder. SectionAdapter receives this
     * same list, not a copy.
     */
    private var allData = arrayListOf<List<ItemProduct>>()
    private var sectionRV: RecyclerView?=null
    private var backButton: Button?=null
    private var pageTitleTxt: TextView?=null
    /**
     * Stays false for the first load, so sectionLoading creates the adapter; the scroll listener
     * sets it true, after which sectionLoading only notifies the existing adapter.
     */
    var isLoadingMore : Boolean = false
    /** True while a page request runs, so that scrolling starts no second one. */
    private var isPageLoading = false
    /**
     * Set from the server's "count". The starting value 1 gives 1/2 = 0, so the scroll check
     * allows a request before any response has arrived.
     */
    var totalPostsNumber:Int = 1
    /**
     * Page number sent to the server. It is incremented before each request, so the first request
     * asks for page 1.
     */
    var pageIndex:Int = 0
    private var progressBar: ProgressBar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_our_products_f_r, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        Log.e(TAG, "--------------------------- 11111111111111111111111111111 --------------------------------")

        pageTitleTxt = requireView().findViewById(R.id.page_title2)
        sectionRV = requireView().findViewById(R.id.section_rv)
        backButton = requireView().findViewById(R.id.back_btn_section)
        progressBar = requireView().findViewById(R.id.our_products_progbar)

        backButton?.setOnClickListener {
            requireActivity().onBackPressed()
        }

        // Load the next page when the list is scrolled to the bottom
        sectionRV?.addOnScrollListener(object : RecyclerView.OnScrollListener(){
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Loads only when no request is running, the list cannot scroll further down, and
                // rows ≤ count/2 in integer division. Example: count 25 gives 12; each 10-section
                // page adds 5 rows, so requests stop once a third page brings the list to 13 rows.
                if (!isPageLoading && !recyclerView.canScrollVertically(1) && allData.size <= totalPostsNumber/2) {
                    isLoadingMore =true
                    sectionparsing()
                }
            }
        })

        // Registers this fragment in the shared allFragments list from utils.
        allFragments.add(this)

        // First page load; isLoadingMore is still false here, so the result installs a new
        // adapter.
        sectionparsing()

        Log.i(TAG, "OURProductRV" )

    }

    /**
     * Fetches the next page and converts it into two-item rows. The HTTP call and JSON parsing run
     * on a new thread, and every change to allData and the views happens inside runOnUiThread.
     */
    private fun sectionparsing() {
        isPageLoading = true
        progressBar?.visibility = View.VISIBLE

        // Incremented on the UI thread before the thread starts, so the URL below reads the new
        // value.
        pageIndex++
        var outputStr = ""
        Thread {
            try {
                // Ten sections per page become at most five rows.
                val urlStr:String = getString(R.string.categoriesUrl)+"?pageSize=10&pageIndex="+ pageIndex
                Log.e(TAG, urlStr )

                var json = JSONObject()

                val connection = URL(urlStr).openConnection() as HttpURLConnection
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.setRequestProperty("Authorization", "bearer ${theUser.accessToken}")
                connection.setRequestProperty("ClientType", "Android")
                connection.setRequestProperty("version", buildName)
                connection.requestMethod = "GET"
                // A non-200 response reads the error stream instead. If that stream is null or its
                // body lacks "result", an exception is thrown and the catch branch rolls the page
                // back.
                val istream: InputStream? =
                    if (connection.responseCode == HttpURLConnection.HTTP_OK) connection.inputStream else connection.errorStream
                val buff = BufferedReader(InputStreamReader(istream))
                // Joins the body's lines with no separators between them; use closes the reader
                // even when reading throws.
                outputStr = buff.use {
                    var line: String? = it.readLine()
                    val buffer = StringBuffer()
                    while (line != null) {
                        buffer.append(line)
                        line = it.readLine()
                    }
                    buffer.toString()
                }

                json = JSONObject(outputStr)

                val resultObj = json.getJSONObject("result")

                // Written on the worker thread and read by the scroll listener on the UI thread.
                totalPostsNumber = resultObj.getInt("count")

                val sections = resultObj.getJSONArray("data")

                Log.i(TAG, "products.size = "+sections.length())

                // The page's rows join allData on the UI thread, where the list reads it.
                val rows = arrayListOf<List<ItemProduct>>()

                // Two sections per row
                for (i in 0 until sections.length() step 2){
                    // i takes the values 0, 2, 4 and so on, each pairing section i with section
                    // i+1. With 5 sections the rows are (0,1), (2,3) and (4, placeholder).
                    val sectionImage = sections.getJSONObject(i).getString("imageUrl")
                    val sectionTitle = sections.getJSONObject(i).getString("name")
                    val id = sections.getJSONObject(i).getInt("id")
                    val created = sections.getJSONObject(i).getString("created")
                    val parentId = sections.getJSONObject(i).getString("parentId")
                    val haveProducts = sections.getJSONObject(i).getBoolean("haveProducts")
                    val products = sections.getJSONObject(i).getJSONArray("products")

                    // Defaults for the missing second section. The empty image is what the
                    // adapter's isNotEmpty check treats as having no second cell, so a real
                    // section with an empty imageUrl is hidden the same way.
                    var sectionImage2 = ""
                    var sectionTitle2 = ""
                    var id2 = 0
                    var created2 = ""
                    var parentId2 = ""
                    var haveProducts2 = false
                    var products2 = JSONArray()

                    if (i+1 < sections.length()){
                        sectionImage2 = sections.getJSONObject(i+1).getString("imageUrl")
                        sectionTitle2 = sections.getJSONObject(i+1).getString("name")
                        id2 = sections.getJSONObject(i+1).getInt("id")
                        created2 = sections.getJSONObject(i+1).getString("created")
                        parentId2 = sections.getJSONObject(i+1).getString("parentId")
                        haveProducts2 = sections.getJSONObject(i+1).getBoolean("haveProducts")
                        products2 = sections.getJSONObject(i+1).getJSONArray("products")
                    }


                    val itemAtLineList = listOf(
                        ItemProduct(id,sectionTitle,sectionImage, parentId, haveProducts, products, created ),
                        ItemProduct(id2,sectionTitle2,sectionImage2, parentId2, haveProducts2, products2, created2))

                    // Rows are collected locally and appended in one step on the UI thread, so the
                    // adapter never sees a half-built page.
                    rows.add(itemAtLineList)

                }

                // requireActivity throws if the fragment is detached by now. That lands in the
                // catch below, where activity is null, so no rollback runs.
                requireActivity().runOnUiThread {
                    allData.addAll(rows)
                    isPageLoading = false
                    // The user may have left the page while the request ran.
                    view ?: return@runOnUiThread
                    // Skipped when the view is gone, since sectionLoading touches views and
                    // requireContext.
                    sectionLoading()
                }
            }
            catch (e: Exception) {
                Firebase.crashlytics.log("Our Product JSON Exception    "+e)
                Log.d(TAG,"Our Product JSON Exception   "+e)
                // The failed page is asked for again on the next scroll to the bottom.
                activity?.runOnUiThread {
                    // Undoing the increment means the next scroll to the bottom requests the same
                    // page number again.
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
     * Runs on the UI thread after a page has been added. The first call installs a
     * LinearLayoutManager and an adapter over allData, and later calls make the existing adapter
     * rebind every row.
     */
    private fun sectionLoading() {
        progressBar?.visibility = View.INVISIBLE
        if (isLoadingMore) sectionRV?.adapter?.notifyDataSetChanged()
        else {
            sectionRV?.layoutManager=LinearLayoutManager(requireContext())
            sectionRV?.adapter= SectionAdapter(allData, requireActivity(), pageTitleTxt!!)
        }
    }


    /**
     * Each adapter position is one row of two sections; mList is the fragment's allData, so
     * getItemCount grows as pages are appended.
     */
    class SectionAdapter(private val mList: ArrayList<List<ItemProduct>>, val activity: FragmentActivity,
                         val pageTitleTxt: TextView) : RecyclerView.Adapter<SectionAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_section, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            Picasso.get()
                .load(getThumbImage(mList[position][0].image))
                .into(holder.imageView1)
            holder.textView1.text = mList[position][0].title

            // Views are set back to VISIBLE in this branch because a recycled holder may still
            // have GONE from a previous short row.
            if(mList[position][1].image.isNotEmpty()){
                holder.itembtn2.visibility = View.VISIBLE
                holder.imageView2.visibility = View.VISIBLE
                holder.textView2.visibility = View.VISIBLE

                Picasso.get()
                    .load(getThumbImage(mList[position][1].image))
                    .into(holder.imageView2)
                holder.textView2.text = mList[position][1].title
            }else{
                holder.itembtn2.visibility = View.GONE
                holder.imageView2.visibility = View.GONE
                holder.textView2.visibility = View.GONE
            }

            // position is captured when the row is bound. A section with haveProducts opens
            // CertainProductsFR with its products JSON as a string plus both titles; otherwise
            // SubCategoryFR opens with the section id.
            holder.itembtn1.setOnClickListener {

                if(mList[position][0].haveProducts){
                    Log.i(TAG, "Load Products")
                    val fm: FragmentManager = activity.supportFragmentManager
                    val ft: FragmentTransaction = fm.beginTransaction()
                    ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_right_out,
                        R.anim.slide_in_right, R.anim.slide_out_right)
                    // add keeps this fragment underneath rather than replacing it, and
                    // addToBackStack lets Back remove the new screen and show this list again.
                    ft.add(R.id.main_fullscreen_container, CertainProductsFR.newInstance(mList[position][0].products.toString(),
                        pageTitleTxt.text.toString(), mList[position][0].title))
                    ft.addToBackStack(null)
                    ft.commit()
                }else{
                    Log.i(TAG, "Load subsections")

                    val fm: FragmentManager = activity.supportFragmentManager
                    val ft: FragmentTransaction = fm.beginTransaction()
                    ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_right_out,
                        R.anim.slide_in_right, R.anim.slide_out_right)
                    // The subsection branch passes a fixed literal as the parent title, where the
                    // product branch passes pageTitleTxt's current text.
                    ft.add(R.id.main_fullscreen_container, SubCategoryFR.newInstance(mList[position][0].id.toString(),"منتجاتنا",mList[position][0].title))
                    ft.addToBackStack(null)
                    ft.commit()
                }


            }

            // Same routing as the first cell but for item [1]. It can only be tapped when that
            // cell was made visible above.
            holder.itembtn2.setOnClickListener {
                if(mList[position][1].haveProducts){
                    Log.i(TAG, "Load Products")
                    val fm: FragmentManager = activity.supportFragmentManager
                    val ft: FragmentTransaction = fm.beginTransaction()
                    ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_right_out,
                        R.anim.slide_in_right, R.anim.slide_out_right)
                    ft.add(R.id.main_fullscreen_container, CertainProductsFR.newInstance(mList[position][1].products.toString(),
                    pageTitleTxt.text.toString(),mList[position][1].title))
                    ft.addToBackStack(null)
                    ft.commit()
                }else{
                    val fm: FragmentManager = activity.supportFragmentManager
                    val ft: FragmentTransaction = fm.beginTransaction()
                    ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_right_out,
                        R.anim.slide_in_right, R.anim.slide_out_right)
                    ft.add(R.id.main_fullscreen_container, SubCategoryFR.newInstance(mList[position][1].id.toString(),"منتجاتنا",mList[position][1].title))
                    ft.addToBackStack(null)
                    ft.commit()

                }

            }

        }

        /**
         * Counts rows, not sections; for sections, this is about half the number.
         */
        override fun getItemCount(): Int {
            return mList.size
        }

        /**
         * Each row view is looked up once per holder, and recycled holders reuse these references.
         */
        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            val imageView1: ImageView = itemView.findViewById(R.id.img1)
            val textView1: TextView = itemView.findViewById(R.id.title_txt1)

            val imageView2: ImageView = itemView.findViewById(R.id.img2)
            val textView2: TextView = itemView.findViewById(R.id.title_txt2)

            val itembtn1: Button = itemView.findViewById(R.id.sections_btn1)

            val itembtn2: Button = itemView.findViewById(R.id.sections_btn2)
        }
    }

    companion object {

        /**
         * Puts both strings into the fragment's arguments under ARG_PARAM1 and ARG_PARAM2, where
         * onCreate reads them back.
         */
        @JvmStatic
        fun newInstance(param1: String, id: String) =
            OurProductsFR().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, id)
                }
            }
    }
}
