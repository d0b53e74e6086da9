/*
 * Holds a like's integer type, user id and current-user flag, all read-only.
 */
package iq.alkafeel.shamsalghary.utils

class LikeItem(likeType: Int, userId: String, isCurrentUserLikeIt: Boolean) {

    val likeType: Int = likeType

    val userId: String = userId

    val isCurrentUserLikeIt: Boolean = isCurrentUserLikeIt
}
