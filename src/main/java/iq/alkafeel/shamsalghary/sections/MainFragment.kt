package iq.alkafeel.shamsalghary.sections

/**
 * Private to this file, so they do not clash with same-named keys elsewhere.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
