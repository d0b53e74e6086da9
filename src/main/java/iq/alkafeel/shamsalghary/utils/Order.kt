/*
 * Holds one order with its cart lines; every property is read-only, but carts is a mutable
 * ArrayList stored by reference, so changes made through the caller's list show up here.
 */
package iq.alkafeel.shamsalghary.utils

import java.util.ArrayList

class Order(orderNo: String, orderName: String, status: Int, deliveryAddress: String, recipientPhoneNo1: String, recipientPhoneNo2: String, note: String, imageUrl: String, fromUserFullName: String, totalPrice: String, totalPriceAfterDiscount: String, id: String, created: String, carts: ArrayList<Cart>) {

    val orderNo: String = orderNo

    val orderName: String = orderName

    /**
     * status is a plain Int with no range check.
     */
    val status: Int = status

    val deliveryAddress: String = deliveryAddress

    val recipientPhoneNo1: String = recipientPhoneNo1

    val recipientPhoneNo2: String = recipientPhoneNo2

    val note: String = note

    val imageUrl: String = imageUrl

    val fromUserFullName: String = fromUserFullName

    /**
     * totalPrice and totalPriceAfterDiscount are stored as given; nothing here recomputes them
     * from the carts' price, discount or qty strings.
     */
    val totalPrice: String = totalPrice

    val totalPriceAfterDiscount: String = totalPriceAfterDiscount

    val id: String = id

    val created: String = created

    val carts: ArrayList<Cart> = carts

}
