/*
 * Holds one product's read-only fields; categoryId is an Int stored next to categoryName, and
 * fullProduct is one more String kept as given.
 */
package iq.alkafeel.shamsalghary.utils

class Product(name: String, description: String, mainImageUrl: String, videoUrl: String, categoryId: Int, categoryName: String, id: String, created: String, isDelete: Boolean, fullProduct: String) {

    val name: String = name

    val description: String = description

    val mainImageUrl: String = mainImageUrl

    val videoUrl: String = videoUrl

    val categoryId: Int = categoryId

    val categoryName: String = categoryName

    val id: String = id

    val created: String = created

    /**
     * isDelete is only stored; nothing in this class filters or hides anything based on it.
     */
    val isDelete: Boolean = isDelete

    val fullProduct: String = fullProduct

}
