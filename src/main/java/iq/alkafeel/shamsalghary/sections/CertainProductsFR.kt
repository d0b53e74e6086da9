package iq.alkafeel.shamsalghary.sections

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.crashlytics.ktx.crashlytics
import com.squareup.picasso.Picasso

import iq.alkafeel.shamsalghary.R
import iq.alkafeel.shamsalghary.utils.TAG
import iq.alkafeel.shamsalghary.utils.Product
import iq.alkafeel.shamsalghary.utils.allFragments
import iq.alkafeel.shamsalghary.utils.getThumbImage

import org.json.JSONArray

/**
 * Bundle keys: products as a JSON array string, back button text, page title.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
private const val ARG_PARAM3 = "param3"

/**
 * A simple [Fragment] subclass.
 * Use the [CertainProductsFR.newInstance] factory method to
 * create an instance of this fragment.
 */
class CertainProductsFR : Fragment() {
    private var products: String? = null
    private var prevPageTitle: String? = null
    private var pageTitleStr: String? = null
    private var sectionRV: RecyclerView? = null
    private var pageTitle: TextView? = null
    /**
     * Filled by the worker thread and handed to the adapter only after parsing ends.
     */
    private var allData = ArrayList<Product>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            products = it.getString(ARG_PARAM1)
            prevPageTitle = it.getString(ARG_PARAM2)
            pageTitleStr = it.getString(ARG_PARAM3)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_certain_products_f_r, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        pageTitle = requireView().findViewById(R.id.page_product_title)

        requireView().findViewById<Button>(R.id.certain_product_backbtn).apply {
            setOnClickListener {
                requireActivity().onBackPressed()
            }
            text = prevPageTitle
        }

        allFragments.add(this@CertainProductsFR)

        productsLoading()
        Log.i(TAG, "CertainProductRV")


        // The title view's visibility is changed only when a title argument was passed.
        if(pageTitleStr != null)
        {
            pageTitle?.text = pageTitleStr.toString()
            pageTitle?.visibility = View.VISIBLE
        }

    }


    // Parses the products JSON off the main thread, then shows them on the UI thread
    private fun productsLoading(){
        // Parsing runs on a worker thread. A malformed array or a missing field throws, and the
        // catch below drops the whole list, so no adapter is set.
        Thread{
            try {
                val arr = JSONArray(products)

                for(i in 0 until arr.length())
                {
                    // Every key is required: getString, getInt and getBoolean throw when it is
                    // absent, which ends parsing for all items, not only this one.
                    val pId = arr.getJSONObject(i).getString("id")
                    val pName = arr.getJSONObject(i).getString("name")
                    val pDescp = arr.getJSONObject(i).getString("description")
                    val pMainImage = arr.getJSONObject(i).getString("mainImageUrl")
                    val pVideo = arr.getJSONObject(i).getString("videoUrl")
                    val pCatgeoryId = arr.getJSONObject(i).getInt("categoryId")
                    val pCategoryName = arr.getJSONObject(i).getString("categoryName")
                    val pCreated = arr.getJSONObject(i).getString("created")
                    val pDelete = arr.getJSONObject(i).getBoolean("isDelete")

                    // The whole object is kept as text so the details page gets every field,
                    // including ones not copied here.
                    allData.add(Product(pName, pDescp, pMainImage, pVideo, pCatgeoryId, pCategoryName, pId, pCreated, pDelete, arr.getJSONObject(i).toString()))

                }

                // Views may only be touched on the main thread, so the adapter is attached there,
                // after the list is complete.
                requireActivity().runOnUiThread(kotlinx.coroutines.Runnable {
                    // The user may have left the page while the products were parsed.
                    if (view != null) sectionLoading()
                })

                Log.d(TAG, "Certain Product ----------   ${arr.length()}")




            }catch (e:Exception)
            {
                // Failures go only to logcat and Crashlytics; nothing is shown to the user.
                Log.d(TAG, "Certain Product Exception   $e")
                com.google.firebase.ktx.Firebase.crashlytics.log("Certain Product Exception   $e")
            }


        }.start()
    }

    private fun sectionLoading(){

        sectionRV = requireView().findViewById<RecyclerView?>(R.id.certain_product_rv).apply {
            this?.layoutManager = LinearLayoutManager(requireContext())
        }

        val adapter = ProductsAdapter(allData, requireActivity())
        sectionRV?.adapter = adapter

    }

    class ProductsAdapter(private val mList: ArrayList<Product>, val activity: FragmentActivity) : RecyclerView.Adapter<ProductsAdapter.ViewHolder>() {

        // create new views
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // inflates the item_certain_product view
            // that is used to hold list item
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_certain_product, parent, false)

            // The holder gets the list so its click handler can find the tapped product.
            return ViewHolder(view, activity, mList)
        }

        // binds the list items to a view
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {

            // sets the image to the imageview from our itemHolder class
            Picasso.get().load(getThumbImage(mList[position].mainImageUrl))
                .into(holder.imageView1)

            // sets the text to the textview from our itemHolder class
            holder.nameText.text = mList[position].name
            holder.descriptionText.text = mList[position].description

        }

        // return the number of the items in the list
        override fun getItemCount(): Int {
            return mList.size
        }

        // Holds the views for adding it to image and text
        class ViewHolder(ItemView: View, activity: FragmentActivity, mList: ArrayList<Product>) : RecyclerView.ViewHolder(ItemView) {
            val imageView1: ImageView = itemView.findViewById(R.id.produc_image)
            val nameText: TextView = itemView.findViewById(R.id.product_title)
            val descriptionText: TextView = itemView.findViewById(R.id.product_description)

            init {

                itemView.setOnClickListener {
                    val fragmentTransaction = activity.supportFragmentManager.beginTransaction()
                    fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_right_out, R.anim.slide_in_right, R.anim.slide_out_right)
                    // The fragment is added rather than replaced, so this list stays underneath.
                    // layoutPosition is read at tap time, so the row's current item opens.
                    fragmentTransaction.add(R.id.main_fullscreen_container, ProductDetailsFR.newInstance(mList[layoutPosition].fullProduct, mList[layoutPosition].categoryName, theDiscount = "-1"))
                    // The back stack entry lets Back remove the details page and return here.
                    fragmentTransaction.addToBackStack(null)
                    fragmentTransaction.commit()

                }
            }
        }
    }


    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param productss Products as a JSON array string.
         * @param prevPageTitle Text of the back button.
         * @param pageTitleStr Page title.
         * @return A new instance of fragment CertainProductsFR.
         */
        @JvmStatic
        fun newInstance(productss: String, prevPageTitle: String, pageTitleStr: String) =
            CertainProductsFR().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, productss)
                    putString(ARG_PARAM2, prevPageTitle)
                    putString(ARG_PARAM3, pageTitleStr)
                }
            }
    }
}
