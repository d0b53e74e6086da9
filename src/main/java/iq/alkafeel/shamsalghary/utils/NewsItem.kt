/*
 * Holds one news post with its attachments, comments and likes kept as JSON strings. The three
 * reaction counts, typeId, currentUserLikeType and likeId are var and can be changed after
 * construction; every other field is fixed.
 */
package iq.alkafeel.shamsalghary.utils

class NewsItem(id: String, title: String, imageUrl: String, body: String, created: String, typeId: Int, newsTypeName: String, attachmentsJSONArray: String, commentsJSONArray: String, likesCount: Int, dislikesCount: Int, lovesCount: Int, likesJSONArray: String, commentsCount: Int, currentUserLikeType: Int, likeId: String, fullItemJson: String) {

    val id: String = id

    val title: String = title

    val imageUrl: String = imageUrl

    val body: String = body

    val created: String = created

    var typeId: Int = typeId

    val newsTypeName: String = newsTypeName

    val attachmentsJSONArray: String = attachmentsJSONArray

    val commentsJSONArray: String = commentsJSONArray

    var likesCount: Int = likesCount

    var dislikesCount: Int = dislikesCount

    var lovesCount: Int = lovesCount

    val likesJSONArray: String = likesJSONArray

    /**
     * commentsCount is read-only and not derived from commentsJSONArray, so the two can disagree.
     */
    val commentsCount: Int = commentsCount

    var currentUserLikeType: Int = currentUserLikeType

    var likeId: String = likeId

    val fullItemJson: String = fullItemJson

}
