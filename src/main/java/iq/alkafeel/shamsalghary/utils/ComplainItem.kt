/*
 * Holds one complaint record as seven read-only strings set at construction.
 */
package iq.alkafeel.shamsalghary.utils

class ComplainItem(id: String, type: String, body: String, replay: String, formUserFullName: String, attachments: String, created: String) {

    val id: String = id

    val type: String = type

    val body: String = body

    val replay: String = replay

    val formUserFullName: String = formUserFullName

    /**
     * attachments is a single String, not a list; any structure inside it is left for callers to
     * parse.
     */
    val attachments: String = attachments

    val created: String = created

}
