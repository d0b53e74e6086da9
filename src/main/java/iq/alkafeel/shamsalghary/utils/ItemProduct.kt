/*
 * Holds an entry whose products stay as an org.json JSONArray; haveProducts is stored as given,
 * and nothing checks it against that array.
 */
package iq.alkafeel.shamsalghary.utils

import org.json.JSONArray

class ItemProduct(id: Int, title: String, image: String, parentId: String, haveProducts: Boolean, products: JSONArray, created: String) {

    val id: Int = id

    val title: String = title

    val image: String = image

    val parentId: String = parentId

    val haveProducts: Boolean = haveProducts

    val products: JSONArray = products

    val created: String = created

}
