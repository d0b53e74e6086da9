/*
 * Holds one offer as eight read-only strings; offerValue and expiryDate are plain text, so any
 * comparison or arithmetic on them needs parsing first.
 */
package iq.alkafeel.shamsalghary.utils

class OfferItem(title: String, offerValue: String, expiryDate: String, user: String, id: String, created: String, product: String, mainImageUrl: String) {

    val title: String = title

    val offerValue: String = offerValue

    val expiryDate: String = expiryDate

    val user: String = user

    val id: String = id

    val created: String = created

    val product: String = product

    val mainImageUrl: String = mainImageUrl

}
