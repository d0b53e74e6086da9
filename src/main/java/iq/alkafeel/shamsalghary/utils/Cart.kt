/*
 * Holds one cart line as read-only values fixed at construction; every field, including qty, price
 * and discount, is a String, so any arithmetic on them needs parsing first.
 */
package iq.alkafeel.shamsalghary.utils

class Cart(productSizeId: String, productSizeName: String, productSizeDescription: String, productImageUrl: String, category: String, qty: String, price: String, discount: String, id: String, created: String) {

    val productSizeId: String = productSizeId

    val productSizeName: String = productSizeName

    val productSizeDescription: String = productSizeDescription

    val productImageUrl: String = productImageUrl

    val category: String = category

    val qty: String = qty

    val price: String = price

    val discount: String = discount

    val id: String = id

    val created: String = created

}
