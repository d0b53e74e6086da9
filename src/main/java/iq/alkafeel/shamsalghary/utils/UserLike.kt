package iq.alkafeel.shamsalghary.utils

/**
 * Holds the current user's reaction to one news post. likeId "0" and likeType 0 mean no reaction;
 * likeType is 1 for like, 2 for dislike and 3 for love.
 */
class UserLike(likeId: String, likeType: Int, newsId: String) {

    val likeId: String = likeId

    val likeType: Int = likeType

    val newsId: String = newsId

}
