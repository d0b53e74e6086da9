package iq.alkafeel.shamsalghary.news

/**
 * Top-level private consts are file-private, so identical names in other files don't clash.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
