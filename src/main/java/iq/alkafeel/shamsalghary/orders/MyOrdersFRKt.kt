package iq.alkafeel.shamsalghary.orders

/**
 * Argument keys with the same values as MyOrderDetailsFR, private to this file.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
