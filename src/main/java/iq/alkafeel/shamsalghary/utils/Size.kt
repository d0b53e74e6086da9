/*
 * Holds one size's read-only values; unlike Cart, price, discount and minNoSale are Ints, so
 * arithmetic needs no parsing.
 */
package iq.alkafeel.shamsalghary.utils

class Size(name: String, description: String, price: Int, discount: Int, minNoSale: Int, id: String, created: String) {

    val name: String = name

    val description: String = description

    val price: Int = price

    val discount: Int = discount

    val minNoSale: Int = minNoSale

    val id: String = id

    val created: String = created

}
