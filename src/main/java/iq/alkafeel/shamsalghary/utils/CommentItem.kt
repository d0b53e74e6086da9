package iq.alkafeel.shamsalghary.utils

/**
 * Holds one comment. It has a single nullable reply, not a list.
 */
class CommentItem(id: String, imageUrl: String, userFullName: String, body: String, created: String, replies: CommentItem?, userId: String) {

    val id: String = id

    val imageUrl: String = imageUrl

    val userFullName: String = userFullName

    val body: String = body

    val created: String = created

    /**
     * Null means no reply; a reply can hold its own reply, forming a chain.
     */
    val replies: CommentItem? = replies

    /**
     * The id of the comment's author, the one a user report names.
     */
    val userId: String = userId
}
