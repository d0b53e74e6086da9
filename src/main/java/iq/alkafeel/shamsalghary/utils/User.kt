package iq.alkafeel.shamsalghary.utils

/**
 * Holds the signed-in user (or the guest). Every field is text and read-only; a change builds a
 * new User, which saveUser then stores. province holds the province's JSON text, such as
 * {"id": 5, "name": "..."}.
 */
class User(id: String, fullName: String, phoneNumber: String, email: String, imageUrl: String, province: String, address: String, accessToken: String, expiration: String) {

    val id: String = id

    val fullName: String = fullName

    val phoneNumber: String = phoneNumber

    val email: String = email

    val imageUrl: String = imageUrl

    val province: String = province

    val address: String = address

    /**
     * "0" for a guest; the user counts as signed in only when it is longer than 10 characters.
     */
    val accessToken: String = accessToken

    val expiration: String = expiration

}
