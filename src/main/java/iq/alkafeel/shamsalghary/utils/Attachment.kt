/*
 * Holds read-only attachment fields, all strings except the isMain flag, with no logic.
 */
package iq.alkafeel.shamsalghary.utils

class Attachment(name: String, path: String, isMain: Boolean, id: String, created: String) {

    val name: String = name

    val path: String = path

    val isMain: Boolean = isMain

    val id: String = id

    val created: String = created

}
