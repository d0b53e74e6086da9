package iq.alkafeel.shamsalghary.utils

/**
 * Holds one extra media item of a news post. type "image" is shown as a picture, any other type as
 * a video.
 */
class ItemNewsAttachment(url: String, type: String) {

    val url: String = url

    val type: String = type

}
