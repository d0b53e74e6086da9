// Store.kt: part of a replacement for the app's backend, for running and testing on this machine.
// It holds the shop's data in memory (loaded from seed.json beside this file at start and on reset)
// and does the work of every call: each method takes the caller (or null for a guest) and the
// request body or query, changes the data, and returns the JSON envelope of API.md §0.1.
// Callers (Main.kt) hold the store's lock around every call.
package stubs.server

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.io.File
import java.security.SecureRandom
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

// ---------------------------------------------------------------- data (also the shape of seed.json)

class User(var id: String = "", var fullName: String = "", var phoneNumber: String = "", var email: String = "",
           var imageUrl: String = "", var provinceId: Int = 1, var addres: String = "", var created: String = "now")
class Category(var id: Int = 0, var name: String = "", var imageUrl: String = "", var parentId: Int? = null,
               var created: String = "now")
class ProductAttachment(var id: Int = 0, var name: String = "", var path: String = "", var isMain: Boolean = false,
                        var created: String = "now")
class ProductSize(var id: Int = 0, var name: String = "", var description: String = "", var price: Int = 0,
                  var discount: Int = 0, var minNoSale: Int = 1, var created: String = "now")
class Product(var id: Int = 0, var name: String = "", var description: String = "", var categoryId: Int = 0,
              var videoUrl: String = "", var isDelete: Boolean = false, var created: String = "now",
              var attachments: MutableList<ProductAttachment> = mutableListOf(),
              var sizes: MutableList<ProductSize> = mutableListOf())
/** userId null: a public offer (new offers); otherwise an offer made to that user (my offers). */
class Offer(var id: Int = 0, var titel: String = "", var offerValue: Int = 0, var productId: Int = 0,
            var userId: String? = null, var expiryDate: String = "+7d", var created: String = "now")
class CartLine(var id: Int = 0, var productSizeId: Int = 0, var qty: Int = 0, var price: Int = 0,
               var discount: Int = 0, var created: String = "now")
class Order(var id: Int = 0, var orderNo: String = "", var userId: String = "", var orderName: String = "",
            var status: Int = 0, var deliveryAddress: String = "", var recipientPhoneNo1: String = "",
            var recipientPhoneNo2: String = "", var note: String? = null, var imageUrl: String = "",
            var fromOffers: Boolean = false, var totalPrice: Int = 0, var totalPriceAfterDiscount: Int = 0,
            var created: String = "now", var carts: MutableList<CartLine> = mutableListOf())
class NewsType(var id: Int = 0, var name: String = "")
class Attachment(var name: String = "", var type: String = "", var path: String = "")
class Comment(var id: Int = 0, var userId: String = "", var comment: String = "", var created: String = "now",
              var replies: MutableList<Comment> = mutableListOf())
class Like(var userId: String = "", var type: Int = 1, var created: String = "now")
class News(var id: Int = 0, var title: String = "", var body: String = "", var newsTypeId: Int = 1,
           var created: String = "now", var attachments: MutableList<Attachment> = mutableListOf(),
           var comments: MutableList<Comment> = mutableListOf(), var likes: MutableList<Like> = mutableListOf())
class Report(var commentId: String? = null, var userId: String? = null, var senderId: String = "",
             var created: String = "now")
/** type 1 complaint, 2 "we care" suggestion, 0 suggestion (from a notification); replay is the shop's reply. */
class Complaint(var id: Int = 0, var userId: String = "", var type: Int = 1, var body: String = "",
                var replay: String? = null, var attachments: MutableList<Attachment> = mutableListOf(),
                var created: String = "now")
class Chat(var id: Int = 0, var userId: String = "", var created: String = "now")
class Message(var id: Int = 0, var chatId: Int = 0, var senderId: String = "", var type: Int = 1,
              var content: String = "", var attachments: MutableList<Attachment> = mutableListOf(),
              var isRead: Boolean = false, var created: String = "now")

/** The whole state. seed.json has this shape; dates there may be relative: "now", "-3d", "+30d", "-5h", "-20m". */
class Data(var shop: User = User(id = "admin", fullName = "Shop"),
           var users: MutableList<User> = mutableListOf(),
           var sessions: MutableMap<String, String> = mutableMapOf(),
           var sliders: MutableList<String> = mutableListOf(),
           var newsTypes: MutableList<NewsType> = mutableListOf(),
           var categories: MutableList<Category> = mutableListOf(),
           var products: MutableList<Product> = mutableListOf(),
           var offers: MutableList<Offer> = mutableListOf(),
           var orders: MutableList<Order> = mutableListOf(),
           var news: MutableList<News> = mutableListOf(),
           var reports: MutableList<Report> = mutableListOf(),
           var complaints: MutableList<Complaint> = mutableListOf(),
           var chats: MutableList<Chat> = mutableListOf(),
           var messages: MutableList<Message> = mutableListOf())

// ---------------------------------------------------------------- JSON helpers

val gson: Gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()

/** Builds JSON from Kotlin values: null, String, Number, Boolean, JsonElement, List, Map. */
fun js(v: Any?): JsonElement = when (v) {
    null -> JsonNull.INSTANCE
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Iterable<*> -> JsonArray().also { a -> v.forEach { a.add(js(it)) } }
    is Map<*, *> -> JsonObject().also { o -> v.forEach { (k, x) -> o.add(k.toString(), js(x)) } }
    else -> JsonPrimitive(v.toString())
}
fun obj(vararg p: Pair<String, Any?>): JsonObject = JsonObject().also { o -> p.forEach { (k, v) -> o.add(k, js(v)) } }

/** The envelope of API.md §0.1. statusCode is an Int (201) or a String ("200.1"); no result key when result is NONE. */
object NONE
fun env(status: Any, message: String, result: Any? = NONE): JsonObject {
    val o = obj("statusCode" to status, "message" to message)
    if (result !== NONE) o.add("result", js(result))
    return o
}
fun fail(status: Int, message: String) = env(status, message)
val UNAUTHORIZED get() = fail(401, "please sign in")

/** Lenient readers for bodies written by Android's JSONObject (numbers may come as text and text as numbers). */
fun JsonObject.str(k: String): String? {
    val e = get(k) ?: return null
    return if (e.isJsonPrimitive) e.asString else if (e.isJsonNull) null else e.toString()
}
fun JsonObject.int(k: String): Int? {
    val e = get(k) ?: return null
    if (!e.isJsonPrimitive) return null
    val p = e.asJsonPrimitive
    return if (p.isNumber) p.asDouble.toInt() else p.asString.trim().toDoubleOrNull()?.toInt()
}
fun JsonObject.bool(k: String): Boolean? {
    val e = get(k) ?: return null
    if (!e.isJsonPrimitive) return null
    val p = e.asJsonPrimitive
    return if (p.isBoolean) p.asBoolean else p.asString.trim().lowercase().toBooleanStrictOrNull()
}

// ---------------------------------------------------------------- dates (API.md §0.5)

private val DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")
fun fmt(t: LocalDateTime): String = t.format(DATE) + ".0000000"
fun now(): String = fmt(LocalDateTime.now())
fun parseDate(s: String): LocalDateTime? = try { LocalDateTime.parse(s.take(19), DATE) } catch (e: Exception) { null }
/** "now", "-3d", "+30d", "-5h", "-20m" relative to now, or an absolute date; returns the §0.5 text. */
fun seedDate(s: String): String {
    val m = Regex("""^([+-]\d+)([dhm])$""").find(s.trim())
    if (s.trim() == "now") return now()
    if (m != null) {
        val n = m.groupValues[1].toLong()
        val t = LocalDateTime.now().withNano(0)
        return fmt(when (m.groupValues[2]) { "d" -> t.plusDays(n); "h" -> t.plusHours(n); else -> t.plusMinutes(n) })
    }
    return parseDate(s)?.let { fmt(it) } ?: now()
}

val PROVINCES = listOf("بغداد", "أربيل", "الانبار", "بابل", "البصره", "دهوك", "النجف", "الديوانيه", "ديالى",
    "ذي قار", "السليمانيه", "صلاح الدين", "كركوك", "كربلاء", "المثنى", "ميسان", "نينوى", "واسط")

/** Digits only (Arabic-Indic too), "00"/"+" prefixes dropped, a local 07XXXXXXXXX number made +9647XXXXXXXXX. */
fun normPhone(p: String?): String {
    var d = (p ?: "").filter { it.isDigit() }.map { Character.getNumericValue(it) }.joinToString("")
    if (d.startsWith("00")) d = d.substring(2)
    if (d.startsWith("0") && d.length == 11) d = "964" + d.substring(1)
    return if (d.isEmpty()) "" else "+$d"
}

// ---------------------------------------------------------------- the store

const val PUSHER_CHANNEL = "01messagesShamsAlghareeChannelSecret"
const val DEFAULT_AVATAR = "uploads/seed/avatar.png"
const val PLACEHOLDER = "uploads/seed/placeholder.png"

class Store(private val seedFile: File, val base: String, private val push: (event: String, data: String) -> Unit,
            private val served: (path: String) -> Boolean = { true }) {
    var d = Data()
    private val codes = HashMap<String, Pair<String, Long>>()   // phone -> (code, expiry millis)
    private val random = SecureRandom()

    init { reset() }

    /** Reloads seed.json: every change made since is dropped. */
    fun reset() {
        d = gson.fromJson(seedFile.readText(Charsets.UTF_8), Data::class.java)
        codes.clear()
        d.users.forEach { it.created = seedDate(it.created); it.phoneNumber = normPhone(it.phoneNumber) }
        d.categories.forEach { it.created = seedDate(it.created) }
        d.products.forEach { p -> p.created = seedDate(p.created); p.attachments.forEach { it.created = seedDate(it.created) }
            p.sizes.forEach { it.created = seedDate(it.created); if (it.minNoSale < 1) it.minNoSale = 1 } }
        d.offers.forEach { it.created = seedDate(it.created); it.expiryDate = seedDate(it.expiryDate) }
        d.news.forEach { n -> n.created = seedDate(n.created); n.likes.forEach { it.created = seedDate(it.created) }
            n.comments.forEach { c -> c.created = seedDate(c.created); c.replies.forEach { it.created = seedDate(it.created) } } }
        d.complaints.forEach { it.created = seedDate(it.created) }
        d.chats.forEach { it.created = seedDate(it.created) }
        d.messages.forEach { it.created = seedDate(it.created) }
        d.orders.forEach { o -> o.created = seedDate(o.created); o.carts.forEach { it.created = seedDate(it.created) }; computeTotals(o) }
    }

    // ------------------------------------------------------------ ids, urls, lookups

    private fun nextId(ids: List<Int>) = (ids.maxOrNull() ?: 0) + 1
    private fun nextCommentId() = nextId(d.news.flatMap { n -> n.comments.flatMap { c -> listOf(c.id) + c.replies.map { it.id } } })

    /** Absolute URL for a stored path ("uploads/x.jpg" -> "http://127.0.0.1:8765/uploads/x.jpg"). */
    fun abs(path: String?): String {
        val p = path ?: ""
        if (p.isBlank()) return ""
        if (p.startsWith("http://") || p.startsWith("https://")) return p
        return base + p.trimStart('/')
    }
    /** Stored form of a path given by the app: relative to the base when it points here, else unchanged. */
    fun rel(url: String?): String {
        var u = (url ?: "").trim()
        for (prefix in listOf(base, base.replace("127.0.0.1", "localhost"), "https://images.example/"))
            if (u.startsWith(prefix)) u = u.substring(prefix.length)
        return if (u.startsWith("http://") || u.startsWith("https://")) u else u.trimStart('/')
    }

    fun userByToken(token: String?): User? {
        val id = d.sessions[token ?: return null] ?: return null
        return d.users.find { it.id == id }
    }
    private fun person(id: String): User? = if (id == d.shop.id) d.shop else d.users.find { it.id == id }
    private fun avatar(u: User?) = abs(u?.imageUrl?.takeIf { it.isNotBlank() && it != "null" } ?: DEFAULT_AVATAR)
    private fun province(id: Int) = obj("id" to id, "name" to (PROVINCES.getOrNull(id - 1) ?: ""))

    private fun page(q: Map<String, String>, defaultSize: Int): Pair<Int, Int> {
        val size = (q["pagesize"]?.toIntOrNull() ?: defaultSize).coerceIn(1, 200)
        val index = (q["pageindex"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        return size to index
    }
    private fun <T> paged(all: List<T>, q: Map<String, String>, defaultSize: Int, f: (T) -> JsonElement): JsonObject {
        val (size, index) = page(q, defaultSize)
        val from = ((index - 1).toLong() * size).coerceAtMost(all.size.toLong()).toInt()
        return obj("count" to all.size, "data" to all.subList(from, minOf(all.size, from + size)).map(f))
    }

    // ------------------------------------------------------------ JSON of each thing

    fun userJson(u: User) = obj("id" to u.id, "fullName" to u.fullName, "phoneNumber" to u.phoneNumber,
        "email" to u.email, "imageUrl" to avatar(u), "province" to province(u.provinceId), "addres" to u.addres,
        "created" to u.created)

    fun productJson(p: Product): JsonObject {
        val main = p.attachments.firstOrNull { it.isMain } ?: p.attachments.firstOrNull()
        return obj("id" to p.id.toString(), "name" to p.name, "description" to p.description,
            "mainImageUrl" to abs(main?.path ?: PLACEHOLDER), "videoUrl" to abs(p.videoUrl),
            "categoryId" to p.categoryId, "categoryName" to (d.categories.find { it.id == p.categoryId }?.name ?: ""),
            "created" to p.created, "isDelete" to p.isDelete,
            "attachments" to (if (p.attachments.isEmpty()) listOf(ProductAttachment(0, "placeholder.png", PLACEHOLDER, true, p.created)) else p.attachments)
                .map { obj("id" to it.id.toString(), "name" to it.name, "path" to abs(it.path), "isMain" to it.isMain, "created" to it.created) },
            "sizes" to p.sizes.map { obj("id" to it.id.toString(), "name" to it.name, "description" to it.description,
                "price" to it.price, "discount" to it.discount, "minNoSale" to it.minNoSale, "created" to it.created) })
    }

    private fun categoryJson(c: Category): JsonObject {
        val leaf = d.categories.none { it.parentId == c.id }
        return obj("id" to c.id, "name" to c.name, "imageUrl" to abs(c.imageUrl.ifBlank { PLACEHOLDER }),
            "created" to c.created, "parentId" to c.parentId, "haveProducts" to leaf,
            "products" to d.products.filter { it.categoryId == c.id && !it.isDelete }.map { productJson(it) })
    }

    private fun offerJson(o: Offer, p: Product) = obj("id" to o.id.toString(), "titel" to o.titel,
        "offerValue" to o.offerValue, "expiryDate" to o.expiryDate, "created" to o.created, "user" to o.userId,
        "product" to productJson(p))

    private fun sizeOf(id: Int): Pair<Product, ProductSize>? {
        for (p in d.products) p.sizes.find { it.id == id }?.let { return p to it }
        return null
    }

    private fun orderJson(o: Order) = obj("id" to o.id.toString(), "orderNo" to o.orderNo, "orderName" to o.orderName,
        "status" to o.status, "deliveryAddress" to o.deliveryAddress, "recipientPhoneNo1" to o.recipientPhoneNo1,
        "recipientPhoneNo2" to o.recipientPhoneNo2, "note" to o.note, "imageUrl" to abs(o.imageUrl),
        "fromUserFullName" to (person(o.userId)?.fullName ?: ""), "fromOffers" to o.fromOffers,
        "totalPrice" to o.totalPrice, "totalPriceAfterDiscount" to o.totalPriceAfterDiscount, "created" to o.created,
        "carts" to o.carts.map { c ->
            val ps = sizeOf(c.productSizeId)
            val p = ps?.first
            obj("id" to c.id.toString(), "productSizeId" to c.productSizeId.toString(),
                "productSizeName" to (ps?.second?.name ?: ""), "productSizeDescription" to (ps?.second?.description ?: ""),
                "productImageUrl" to (p?.let { productJson(it).get("mainImageUrl").asString } ?: abs(PLACEHOLDER)),
                "productName" to (p?.name ?: ""),
                "category" to (d.categories.find { it.id == p?.categoryId }?.name ?: ""),
                "qty" to c.qty.toString(), "price" to c.price.toString(), "discount" to c.discount.toString(),
                "created" to c.created)
        })

    private fun commentJson(c: Comment): JsonObject {
        val u = person(c.userId)
        return obj("id" to c.id.toString(), "comment" to c.comment, "userId" to c.userId,
            "userFullName" to (u?.fullName ?: ""), "imageUrl" to avatar(u), "created" to c.created,
            "replies" to c.replies.map { commentJson(it) })
    }

    private fun newsJson(n: News): JsonObject {
        val type = d.newsTypes.find { it.id == n.newsTypeId } ?: NewsType(n.newsTypeId, "")
        val atts = n.attachments.map { obj("name" to it.name, "type" to it.type, "path" to abs(it.path)) }
        return obj("id" to n.id.toString(), "title" to n.title, "body" to n.body, "created" to n.created,
            "newsTypeName" to type.name, "newsType" to obj("id" to type.id, "name" to type.name),
            "likesCount" to n.likes.count { it.type == 1 }, "disLikesCount" to n.likes.count { it.type == 2 },
            "lovesCount" to n.likes.count { it.type == 3 },
            "commentsCount" to n.comments.size,
            "attachment" to atts, "attachments" to atts,
            "comments" to n.comments.sortedWith(compareBy({ it.created }, { it.id })).map { commentJson(it) },
            // id is the liker's user id: NewsFR matches likes[].id and NewsDetailsFR likes[].fromUser.id (API.md §6.3)
            "likes" to n.likes.map { l -> val u = person(l.userId)
                obj("id" to l.userId, "type" to l.type, "userFullname" to (u?.fullName ?: ""),
                    "fromUser" to obj("id" to l.userId, "fullName" to (u?.fullName ?: "")), "created" to l.created) })
    }

    private fun complaintJson(c: Complaint) = obj("id" to c.id.toString(), "type" to c.type, "body" to c.body,
        "replay" to c.replay, "formUserFullName" to (person(c.userId)?.fullName ?: ""),
        "attachments" to c.attachments.map { obj("name" to it.name, "type" to it.type, "path" to abs(it.path)) },
        "created" to c.created)

    fun messageJson(m: Message): JsonObject {
        val u = person(m.senderId)
        return obj("id" to m.id.toString(), "chatId" to m.chatId, "type" to m.type, "isRead" to m.isRead,
            "content" to m.content, "created" to m.created,
            "senderUser" to obj("id" to m.senderId, "fullName" to (u?.fullName ?: ""), "imageUrl" to avatar(u)),
            "attachments" to m.attachments.map { obj("name" to it.name, "type" to it.type, "path" to abs(it.path)) })
    }

    // ------------------------------------------------------------ accounts (API.md §2.1, §2.3, §2.4, §2.5)

    fun phoneExists(b: JsonObject) = env(200, "", d.users.any { it.phoneNumber == normPhone(b.str("phoneNumber")) })

    /** Makes a fresh 6-digit code for the phone and prints it: the console stands in for the SMS. */
    fun sendCode(b: JsonObject): JsonObject {
        val phone = normPhone(b.str("phoneNumber"))
        if (phone.length < 9) return fail(400, "invalid phone number")
        val code = "%06d".format(random.nextInt(1_000_000))
        codes[phone] = code to System.currentTimeMillis() + 10 * 60_000
        println("[shop-server] SMS to $phone: your code is $code")
        return env(200, "code sent")
    }
    fun pendingCode(phone: String): String? = codes[normPhone(phone)]?.first
    fun pendingCodes(): Map<String, String> = codes.mapValues { it.value.first }

    /** A code is good once and for 10 minutes. */
    private fun takeCode(phone: String, code: String?): Boolean {
        val c = codes[phone] ?: return false
        if (c.second < System.currentTimeMillis()) { codes.remove(phone); return false }
        if (code == null || code.trim() != c.first) return false
        codes.remove(phone)
        return true
    }

    private fun session(u: User): JsonObject {
        var token: String
        do { token = "tok_" + (1..32).map { "0123456789abcdef"[random.nextInt(16)] }.joinToString("") } while (token in d.sessions)
        d.sessions[token] = u.id
        return obj("accessToken" to token, "expiration" to fmt(LocalDateTime.now().withNano(0).plusDays(30)),
            "userData" to userJson(u))
    }

    fun loginWithCode(phoneRaw: String?, code: String?): JsonObject {
        val phone = normPhone(phoneRaw)
        val u = d.users.find { it.phoneNumber == phone } ?: return fail(404, "this phone number is not registered")
        if (!takeCode(phone, code)) return fail(400, "wrong or expired code")
        return env("200.1", "ok", session(u))
    }

    fun signup(b: JsonObject): JsonObject {
        val phone = normPhone(b.str("phoneNumber"))
        val name = b.str("fullName")?.trim() ?: ""
        val provinceId = b.int("provinceId") ?: 0
        if (phone.length < 9) return fail(400, "invalid phone number")
        if (name.isEmpty()) return fail(400, "the name is required")
        if (provinceId !in 1..PROVINCES.size) return fail(400, "unknown province")
        if (d.users.any { it.phoneNumber == phone }) return fail(409, "this phone number is already registered")
        if (!takeCode(phone, b.str("token"))) return fail(400, "wrong or expired code")
        val img = b.str("imageUrl")?.takeIf { it.isNotBlank() && it != "null" }?.let { rel(it) } ?: DEFAULT_AVATAR
        val u = User(nextId(d.users.mapNotNull { it.id.toIntOrNull() }).coerceAtLeast(1001).toString(), name, phone,
            b.str("email") ?: "", img, provinceId, b.str("addres") ?: "", now())
        d.users.add(u)
        return env("200.1", "account created", session(u))
    }

    fun me(u: User?) = if (u == null) UNAUTHORIZED else env("200.1", "ok", userJson(u))

    fun updateMe(u: User?, b: JsonObject): JsonObject {
        if (u == null) return UNAUTHORIZED
        val provinceId = b.int("provinceId")
        if (provinceId != null && provinceId !in 1..PROVINCES.size) return fail(400, "unknown province")
        b.str("fullName")?.trim()?.takeIf { it.isNotEmpty() }?.let { u.fullName = it }
        provinceId?.let { u.provinceId = it }
        b.str("addres")?.let { u.addres = it }
        b.str("email")?.let { u.email = it }
        b.str("imageUrl")?.takeIf { it.isNotBlank() && it != "null" }?.let { u.imageUrl = rel(it) }
        return env(203, "updated", userJson(u))
    }

    // ------------------------------------------------------------ home, products, offers

    fun dashboard(u: User?): JsonObject {
        val chat = u?.let { me -> d.chats.find { it.userId == me.id } }
        val unread = if (chat == null) 0 else d.messages.count { it.chatId == chat.id && it.senderId != u.id && !it.isRead }
        return env(200, "", obj("sliders" to d.sliders.map { obj("imageUrl" to abs(it)) },
            "clientsCount" to d.users.size, "ordersCount" to d.orders.size,
            "productsCount" to d.products.count { !it.isDelete }, "unreadMessagesCount" to unread))
    }

    fun categories(q: Map<String, String>): JsonObject {
        val parent = q["parentid"]?.toIntOrNull()?.takeIf { it > 0 }
        val list = d.categories.filter { it.parentId == parent }.sortedBy { it.id }
        return env(200, "", paged(list, q, 10) { categoryJson(it) })
    }

    private fun live(o: Offer) = (parseDate(o.expiryDate) ?: LocalDateTime.MIN).isAfter(LocalDateTime.now())
    private fun offersFor(pred: (Offer) -> Boolean) = d.offers.filter { live(it) && pred(it) }
        .sortedWith(compareByDescending<Offer> { it.created }.thenByDescending { it.id })
        .mapNotNull { o -> d.products.find { it.id == o.productId && !it.isDelete }?.let { offerJson(o, it) } }

    fun newOffers() = env(200, "", offersFor { it.userId == null })
    fun myOffers(u: User?) = if (u == null) UNAUTHORIZED else env(200, "", offersFor { it.userId == u.id })

    // ------------------------------------------------------------ orders (API.md §2.6.5, §2.8)

    /** As the app computes it (ProductBookFR.calculating): piece = price / minNoSale, line = piece * qty, minus discount %. */
    private fun computeTotals(o: Order) {
        var total = 0; var after = 0
        for (c in o.carts) {
            val min = sizeOf(c.productSizeId)?.second?.minNoSale?.coerceAtLeast(1) ?: 1
            val line = c.price / min * c.qty
            total += line
            after += if (c.discount > 0) line - line * c.discount / 100 else line
        }
        o.totalPrice = total; o.totalPriceAfterDiscount = after
    }

    fun placeOrder(u: User?, b: JsonObject): JsonObject {
        if (u == null) return UNAUTHORIZED
        val name = b.str("orderName")?.trim() ?: ""
        val address = b.str("deliveryAddress")?.trim() ?: ""
        val phone1 = b.str("recipientPhoneNo1")?.trim() ?: ""
        if (name.isEmpty() || address.isEmpty() || phone1.isEmpty()) return fail(400, "name, address and phone are required")
        val carts = b.get("carts")?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()
        if (carts.size() == 0) return fail(400, "the order has no sizes")
        val fromOffers = b.bool("fromOffers") ?: false
        val created = now()
        val lines = mutableListOf<CartLine>()
        var lineId = nextId(d.orders.flatMap { o -> o.carts.map { it.id } })
        for (e in carts) {
            val c = e.takeIf { it.isJsonObject }?.asJsonObject ?: return fail(400, "bad cart line")
            val (p, size) = sizeOf(c.int("productSizeId") ?: -1) ?: return fail(400, "unknown size ${c.str("productSizeId")}")
            val qty = c.int("qty") ?: 0
            if (qty < 1) return fail(400, "bad quantity for ${size.name}")
            // The offer's value replaces the size's discount only for a live offer on this product open to this user.
            val offer = if (fromOffers) d.offers.filter { it.productId == p.id && live(it) && (it.userId == null || it.userId == u.id) }
                .maxByOrNull { it.offerValue } else null
            val discount = (offer?.offerValue ?: size.discount).coerceIn(0, 100)
            lines.add(CartLine(lineId++, size.id, qty, size.price, discount, created))
        }
        val id = nextId(d.orders.map { it.id })
        val o = Order(id, (1000 + id).toString(), u.id, name, 0, address, phone1, b.str("recipientPhoneNo2") ?: "",
            b.str("note")?.takeIf { it.isNotBlank() && it != "null" }, rel(b.str("imageUrl")), fromOffers, 0, 0, created, lines)
        computeTotals(o)
        d.orders.add(o)
        return env(201, "created", orderJson(o))
    }

    fun myOrders(u: User?) = if (u == null) UNAUTHORIZED else
        env(200, "", d.orders.filter { it.userId == u.id }.sortedWith(compareByDescending<Order> { it.created }.thenByDescending { it.id }).map { orderJson(it) })

    /** A finished order (status 4) is placed again as a new order under review. */
    fun repeatOrder(u: User?, id: String): JsonObject {
        if (u == null) return UNAUTHORIZED
        val old = d.orders.find { it.id.toString() == id && it.userId == u.id } ?: return fail(404, "no such order")
        if (old.status != 4) return fail(400, "only a finished order can be repeated")
        val newId = nextId(d.orders.map { it.id })
        var lineId = nextId(d.orders.flatMap { o -> o.carts.map { it.id } })
        val created = now()
        val o = Order(newId, (1000 + newId).toString(), u.id, old.orderName, 0, old.deliveryAddress, old.recipientPhoneNo1,
            old.recipientPhoneNo2, old.note, old.imageUrl, old.fromOffers, 0, 0, created,
            old.carts.map { CartLine(lineId++, it.productSizeId, it.qty, it.price, it.discount, created) }.toMutableList())
        computeTotals(o)
        d.orders.add(o)
        return env(201, "created", orderJson(o))
    }

    fun setOrderStatus(id: String, b: JsonObject): JsonObject {
        val o = d.orders.find { it.id.toString() == id } ?: return fail(404, "no such order")
        val s = b.int("status")?.takeIf { it in 0..5 } ?: return fail(400, "status must be 0..5")
        o.status = s
        return env(200, "updated", orderJson(o))
    }

    // ------------------------------------------------------------ news (API.md §2.9)

    fun newsList(q: Map<String, String>) =
        env(200, "", paged(d.news.sortedWith(compareByDescending<News> { it.created }.thenByDescending { it.id }), q, 10) { newsJson(it) })

    /** POST and PUT alike: one reaction per (user, news item), the path's like id ignored (API.md §2.9.6, §6.4). */
    fun react(u: User?, b: JsonObject, put: Boolean): JsonObject {
        if (u == null) return UNAUTHORIZED
        val n = d.news.find { it.id.toString() == b.str("newsId")?.trim() } ?: return fail(404, "no such news item")
        val type = b.int("type")?.takeIf { it in 1..3 } ?: return fail(400, "type must be 1, 2 or 3")
        val l = n.likes.find { it.userId == u.id }
        if (l == null) n.likes.add(Like(u.id, type, now())) else { l.type = type; l.created = now() }
        val j = newsJson(n)
        return env(if (put) 203 else 201, if (put) "updated" else "created", obj("id" to u.id, "type" to type,
            "newsId" to n.id.toString(), "likesCount" to j["likesCount"], "disLikesCount" to j["disLikesCount"],
            "lovesCount" to j["lovesCount"]))
    }

    fun addComment(u: User?, b: JsonObject): JsonObject {
        if (u == null) return UNAUTHORIZED
        val n = d.news.find { it.id.toString() == b.str("newsId")?.trim() } ?: return fail(404, "no such news item")
        val text = b.str("comment")?.trim() ?: ""
        if (text.isEmpty()) return fail(400, "the comment is empty")
        val c = Comment(nextCommentId(), u.id, text, now())
        n.comments.add(c)
        return env(201, "created", commentJson(c))
    }

    fun report(u: User?, b: JsonObject): JsonObject {
        if (u == null) return UNAUTHORIZED
        val r = Report(b.str("commentId"), b.str("userId"), u.id, now())
        if (r.commentId == null && r.userId == null) return fail(400, "nothing to report")
        d.reports.add(r)
        return env(201, "reported", obj("commentId" to r.commentId, "userId" to r.userId, "created" to r.created))
    }

    fun adminReports() = env(200, "", d.reports.map { obj("commentId" to it.commentId, "userId" to it.userId,
        "senderId" to it.senderId, "created" to it.created) })

    // ------------------------------------------------------------ complaints (API.md §2.10)

    fun addComplaint(u: User?, b: JsonObject): JsonObject {
        if (u == null) return UNAUTHORIZED
        val type = b.int("type")?.takeIf { it in 0..2 } ?: return fail(400, "type must be 0, 1 or 2")
        val atts = (b.get("attachments")?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray())
            .filter { it.isJsonObject }.map { it.asJsonObject }
            .map { Attachment(it.str("name") ?: "", it.str("type") ?: "", rel(it.str("path"))) }
            .filter { it.path.isNotBlank() }.toMutableList()
        val body = b.str("body")?.trim() ?: ""
        if (body.isEmpty() && atts.isEmpty()) return fail(400, "the text is empty")
        val c = Complaint(nextId(d.complaints.map { it.id }), u.id, type, body, null, atts, now())
        d.complaints.add(c)
        return env(201, "created", complaintJson(c))
    }

    fun myComplaints(u: User?, q: Map<String, String>): JsonObject {
        if (u == null) return UNAUTHORIZED
        val type = q["type"]?.toIntOrNull()
        return env(200, "", d.complaints.filter { it.userId == u.id && (type == null || it.type == type) }
            .sortedWith(compareByDescending<Complaint> { it.created }.thenByDescending { it.id }).map { complaintJson(it) })
    }

    fun replyComplaint(id: String, b: JsonObject): JsonObject {
        val c = d.complaints.find { it.id.toString() == id } ?: return fail(404, "no such complaint")
        c.replay = (b.str("replay") ?: b.str("reply"))?.takeIf { it.isNotBlank() } ?: return fail(400, "the reply is empty")
        return env(200, "updated", complaintJson(c))
    }

    // ------------------------------------------------------------ chat (API.md §2.11)

    private fun chatOf(u: User) = d.chats.find { it.userId == u.id }

    /** The user's chat, made on first use. */
    fun createChat(u: User?): JsonObject {
        if (u == null) return UNAUTHORIZED
        chatOf(u)?.let { return env(200, "ok", obj("id" to it.id, "fromUserId" to u.id, "created" to it.created)) }
        val c = Chat(nextId(d.chats.map { it.id }), u.id, now())
        d.chats.add(c)
        return env(201, "created", obj("id" to c.id, "fromUserId" to u.id, "created" to c.created))
    }

    private fun newest(chatId: Int) = d.messages.filter { it.chatId == chatId }
        .sortedWith(compareByDescending<Message> { it.created }.thenByDescending { it.id })

    /** Newest first; the shop's messages count as read once the user has loaded them. */
    fun messages(u: User?, q: Map<String, String>): JsonObject {
        if (u == null) return UNAUTHORIZED
        val chat = chatOf(u) ?: return env(200, "", obj("count" to 0, "data" to JsonArray()))
        val res = paged(newest(chat.id), q, 50) { messageJson(it) }
        d.messages.filter { it.chatId == chat.id && it.senderId != u.id }.forEach { it.isRead = true }
        return env(200, "", res)
    }

    private fun attachmentsOf(b: JsonObject) = (b.get("attachments")?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray())
        .filter { it.isJsonObject }.map { it.asJsonObject }
        .map { Attachment(it.str("name") ?: "", it.str("type") ?: "", rel(it.str("path"))) }
        .filter { it.path.isNotBlank() }.toMutableList()

    private fun post(chat: Chat, senderId: String, type: Int, content: String, atts: MutableList<Attachment>): JsonObject {
        if (type !in 1..3) return fail(400, "type must be 1, 2 or 3")
        if (type == 1 && content.isBlank()) return fail(400, "the message is empty")
        if (type != 1 && atts.isEmpty()) return fail(400, "an image or audio message needs its file")
        // the app downloads audio with no error handling, so only files this server can serve are accepted
        atts.firstOrNull { !it.path.startsWith("http") && !served(it.path) }?.let { return fail(400, "no such file: ${it.path}") }
        val m = Message(nextId(d.messages.map { it.id }), chat.id, senderId, type, content,
            if (type == 1) mutableListOf() else atts, false, now())
        d.messages.add(m)
        val j = messageJson(m)
        push(chat.id.toString(), gson.toJson(j))
        return env(201, "created", j)
    }

    fun sendMessage(u: User?, b: JsonObject): JsonObject {
        if (u == null) return UNAUTHORIZED
        // The user's own chat whatever chatId says (the app may still hold 0 while its chat is being made).
        val chat = chatOf(u) ?: Chat(nextId(d.chats.map { it.id }), u.id, now()).also { d.chats.add(it) }
        return post(chat, u.id, b.int("type") ?: 1, b.str("content") ?: "", attachmentsOf(b))
    }

    /** The shop's side: a message into a chat. "path" may stand for a single attachment. */
    fun adminSend(chatId: String, b: JsonObject): JsonObject {
        val chat = d.chats.find { it.id.toString() == chatId } ?: return fail(404, "no such chat")
        val atts = attachmentsOf(b)
        b.str("path")?.takeIf { it.isNotBlank() }?.let { atts.add(Attachment(rel(it).substringAfterLast('/'), rel(it).substringAfterLast('.'), rel(it))) }
        val guess = atts.firstOrNull()?.path?.lowercase()?.let { if (Regex("""\.(m4a|3gp|aac|mp3|ogg|wav|amr)$""").containsMatchIn(it)) 3 else 2 } ?: 1
        return post(chat, d.shop.id, b.int("type") ?: guess, b.str("content") ?: "", atts)
    }

    /** The shop has read the chat: the user's messages become read and the app is told with the payload "null". */
    fun adminRead(chatId: String): JsonObject {
        val chat = d.chats.find { it.id.toString() == chatId } ?: return fail(404, "no such chat")
        val mine = d.messages.filter { it.chatId == chat.id && it.senderId != d.shop.id && !it.isRead }
        mine.forEach { it.isRead = true }
        push(chat.id.toString(), "null")
        return env(200, "read", obj("marked" to mine.size))
    }

    fun adminChats() = env(200, "", d.chats.map { c -> val u = d.users.find { it.id == c.userId }
        obj("id" to c.id, "userId" to c.userId, "userFullName" to (u?.fullName ?: ""), "phoneNumber" to (u?.phoneNumber ?: ""),
            "messagesCount" to d.messages.count { it.chatId == c.id },
            "unreadByShop" to d.messages.count { it.chatId == c.id && it.senderId != d.shop.id && !it.isRead }) })
}
