// Main.kt: a replacement for the app's backend, for running and testing on this machine.
// An HTTP server (JDK com.sun.net.httpserver) on 127.0.0.1:8765 answering the app's calls as its
// own code makes them (the routes below), and a Pusher-protocol WebSocket on 127.0.0.1:8766 (Pusher.kt).
// Data lives in memory (Store.kt), starting from seed.json beside this file; the placeholder media
// of media/ are served under /uploads/seed/, uploads go to a temporary folder served under /uploads/.
// Every JSON answer is HTTP 200; success is in the body's statusCode (API.md §0.2, §1.1).
//
// Start: `ShopServer.start()` in-process (idempotent, daemon threads), or run stubs.server.MainKt
// (blocks). Run from the project folder, or give the folder of seed.json with -Dshop.server.dir=...
//
// Routes (paths are matched case-insensitively; "auth" = Authorization: bearer <token>, guests "bearer 0"):
//   POST /api-as/Auth/phoneExists      {phoneNumber}                        -> result: bool
//   POST /api-as/Auth/sendCode         {phoneNumber}                        -> 200; prints the 6-digit code on the console
//   POST /api-as/Auth/loginWApp        {phoneNumber, token(code)}           -> "200.1", result {accessToken, expiration, userData}
//   POST /api-as/Auth/login            {userNameOrPhoneNumber, idToken(code)} -> same (legacy)
//   POST /api-as/Auth/signup           {fullName, phoneNumber, provinceId, addres, imageUrl, token(code)} -> same
//   GET  /api-ar/Users/me              auth                                 -> "200.1", result user
//   PUT  /api-ar/Users/me              auth {fullName, provinceId, addres, imageUrl} -> 203
//   GET  /api-as/Dashboard             (auth optional)                      -> sliders, counts, unreadMessagesCount
//   GET  /api-as/Categories?[ParentId=]&pageSize=&pageIndex=                -> result {count, data}
//   GET  /api-as/Offers/newOffers  |  GET /api-as/Offers/myOffers (auth)    -> result [offer with product]
//   POST /api-ar/Orders                auth                                 -> 201
//   GET  /api-ar/Orders/myOrders       auth                                 -> result [order with carts]
//   DELETE /api-ar/Orders/repeatOrder/{id}  auth (status 4 only)            -> 201, a new order
//   GET  /api-as/News/all?pageSize=&pageIndex=                              -> result {count, data}
//   POST /api-ar/NewsLikes  (201)  |  PUT /api-ar/NewsLikes/{any} (203)     auth {type, newsId}: upsert per user+news
//   POST /api-ar/NewsComments          auth {newsId, comment}               -> 201
//   POST /api-ar/NewsCommentsReport    auth {commentId | userId, senderId}  -> 201
//   POST /api-ar/Complaints            auth {type, body, attachments?}      -> 201
//   GET  /api-ar/Complaints/myComplaints?type=0|1|2   auth                  -> result [complaint]
//   POST /api-ar/Chats                 auth                                 -> result {id} (the user's chat, made once)
//   GET  /api-ar/Messages?pageSize=&pageIndex=   auth                       -> result {count, data} newest first
//   POST /api-ar/Messages              auth {chatId, type, content, attachments} -> 201, pushed over Pusher
//   POST /api-ar/Upload                auth, multipart field "file"         -> 201, result {name, path:"uploads/<unique>", type}
//   GET|HEAD /uploads/...              media (thumb_<name> served for every file; Range supported)
// Admin (the shop's side; loopback only, no auth):
//   GET  /admin/chats                                   list chats (id, user, counts)
//   POST /admin/chats/{chatId}/messages {content, type?, path?}  the shop posts a message (pushed as event "<chatId>")
//   POST /admin/chats/{chatId}/read                     the shop read the chat (pushes payload "null")
//   POST /admin/complaints/{id}/reply   {replay}        sets the shop's reply
//   POST /admin/orders/{id}/status      {status: 0..5}  moves an order along (4 = finished)
//   GET  /admin/codes                                   the pending sign-in codes {phone: code}
//   GET  /admin/reports                                 the reports sent on news comments and users
//   POST /admin/reset                                   reloads seed.json, dropping every change
package stubs.server

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

object ShopServer {
    private var http: HttpServer? = null
    @Volatile private var pusher: PusherServer? = null
    lateinit var store: Store
        private set
    lateinit var uploads: File
        private set
    lateinit var dir: File
        private set
    var baseUrl = ""
        private set

    /** Starts both servers once; later calls return at once. Threads are daemons, so a test JVM can exit. */
    @Synchronized
    fun start(port: Int = 8765, wsPort: Int = 8766, folder: File? = null): ShopServer {
        if (http != null) return this
        dir = folder ?: findDir()
        baseUrl = "http://127.0.0.1:$port/"
        uploads = Files.createTempDirectory("shop-uploads").toFile().apply { deleteOnExit() }
        store = Store(File(dir, "seed.json"), baseUrl, { event, data -> pusher?.trigger(PUSHER_CHANNEL, event, data) }, { mediaFile(it) != null })
        // Threads inherit daemon status from the thread that makes them (the WebSocket workers are made
        // in PusherServer's constructor), so both servers are built on this daemon thread.
        var error: Throwable? = null
        val starter = Thread {
            try {
                val ws = PusherServer(wsPort)
                val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 50)
                server.createContext("/") { ex -> handle(ex) }
                server.executor = Executors.newFixedThreadPool(6) { r -> Thread(r, "shop-http").apply { isDaemon = true } }
                server.start()
                http = server
                ws.start()
                if (!ws.started.await(10, TimeUnit.SECONDS) || ws.failure != null)
                    throw IllegalStateException("Pusher WebSocket on 127.0.0.1:$wsPort did not start", ws.failure)
                pusher = ws
            } catch (e: Throwable) { error = e }
        }
        starter.isDaemon = true
        starter.start(); starter.join()
        error?.let { http?.stop(0); http = null; throw it }
        println("[shop-server] HTTP on $baseUrl, Pusher WebSocket on ws://127.0.0.1:$wsPort, data from ${dir.absolutePath}")
        return this
    }

    @Synchronized
    fun stop() {
        http?.stop(0); http = null
        pusher?.stop(1000); pusher = null
    }

    /** Back to the seed: every change made since start is dropped (uploaded files stay). */
    fun reset() = synchronized(store) { store.reset() }

    /** The code sendCode printed for this phone, while it is unused (for test helpers in this JVM). */
    fun pendingCode(phone: String): String? = synchronized(store) { store.pendingCode(phone) }

    /** The folder holding seed.json and media/: -Dshop.server.dir, $SHOP_SERVER_DIR, or stubs/server above the working dir. */
    private fun findDir(): File {
        val given = System.getProperty("shop.server.dir") ?: System.getenv("SHOP_SERVER_DIR")
        if (given != null) return File(given)
        var d: File? = File("").absoluteFile
        while (d != null) {
            for (c in listOf(File(d, "stubs/server"), d)) if (File(c, "seed.json").isFile && File(c, "media").isDirectory) return c
            d = d.parentFile
        }
        throw IllegalStateException("stubs/server/seed.json not found from ${File("").absolutePath}; set -Dshop.server.dir")
    }

    // ------------------------------------------------------------ HTTP

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.rawPath.split('/').joinToString("/") { URLDecoder.decode(it, "UTF-8") }
            if (path.lowercase().startsWith("/uploads/")) { media(ex, path.substring("/uploads/".length)); return }
            val q = query(ex.requestURI.rawQuery)
            val raw = ex.requestBody.readBytes()
            val res = try {
                route(ex, ex.requestMethod.uppercase(), path.lowercase().trimEnd('/'), q, raw)
            } catch (e: Exception) {
                e.printStackTrace()
                fail(500, "server error: $e")
            }
            send(ex, 200, "application/json; charset=utf-8", gson.toJson(res).toByteArray(Charsets.UTF_8))
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            ex.close()
        }
    }

    private fun query(raw: String?): Map<String, String> = (raw ?: "").split('&').filter { it.isNotEmpty() }.associate {
        val k = it.substringBefore('='); val v = it.substringAfter('=', "")
        URLDecoder.decode(k, "UTF-8").lowercase() to URLDecoder.decode(v, "UTF-8")
    }

    private fun body(raw: ByteArray): JsonObject? {
        val text = String(raw, Charsets.UTF_8).trim()
        if (text.isEmpty()) return JsonObject()
        return try { JsonParser.parseString(text).takeIf { it.isJsonObject }?.asJsonObject } catch (e: Exception) { null }
    }

    private fun route(ex: HttpExchange, m: String, p: String, q: Map<String, String>, raw: ByteArray): JsonObject {
        val token = ex.requestHeaders.getFirst("Authorization")?.trim()?.let {
            if (it.lowercase().startsWith("bearer")) it.substring(6).trim() else it
        }
        if (p == "/api-ar/upload" && m == "POST") return synchronized(store) {
            val u = store.userByToken(token) ?: return UNAUTHORIZED
            upload(ex.requestHeaders.getFirst("Content-Type") ?: "", raw).also { if (it.get("statusCode").asInt == 201) println("[shop-server] upload by ${u.id}: ${it.getAsJsonObject("result").get("path").asString}") }
        }
        val b = body(raw) ?: return fail(400, "the body is not a JSON object")
        val seg = p.split('/')
        return synchronized(store) {
            val s = store
            val u = s.userByToken(token)
            when {
                m == "POST" && p == "/api-as/auth/phoneexists" -> s.phoneExists(b)
                m == "POST" && p == "/api-as/auth/sendcode" -> s.sendCode(b)
                m == "POST" && p == "/api-as/auth/loginwapp" -> s.loginWithCode(b.str("phoneNumber"), b.str("token"))
                m == "POST" && p == "/api-as/auth/login" -> s.loginWithCode(b.str("userNameOrPhoneNumber") ?: b.str("phoneNumber"), b.str("idToken") ?: b.str("token"))
                m == "POST" && p == "/api-as/auth/signup" -> s.signup(b)
                m == "GET" && p == "/api-ar/users/me" -> s.me(u)
                m == "PUT" && p == "/api-ar/users/me" -> s.updateMe(u, b)
                m == "GET" && p == "/api-as/dashboard" -> s.dashboard(u)
                m == "GET" && p == "/api-as/categories" -> s.categories(q)
                m == "GET" && p == "/api-as/offers/newoffers" -> s.newOffers()
                m == "GET" && p == "/api-as/offers/myoffers" -> s.myOffers(u)
                m == "POST" && p == "/api-ar/orders" -> s.placeOrder(u, b)
                m == "GET" && p == "/api-ar/orders/myorders" -> s.myOrders(u)
                m == "DELETE" && seg.size == 5 && p.startsWith("/api-ar/orders/repeatorder/") -> s.repeatOrder(u, seg[4])
                m == "GET" && p == "/api-as/news/all" -> s.newsList(q)
                m == "POST" && p == "/api-ar/newslikes" -> s.react(u, b, put = false)
                m == "PUT" && (p == "/api-ar/newslikes" || p.startsWith("/api-ar/newslikes/")) -> s.react(u, b, put = true)
                m == "POST" && p == "/api-ar/newscomments" -> s.addComment(u, b)
                m == "POST" && p == "/api-ar/newscommentsreport" -> s.report(u, b)
                m == "POST" && p == "/api-ar/complaints" -> s.addComplaint(u, b)
                m == "GET" && p == "/api-ar/complaints/mycomplaints" -> s.myComplaints(u, q)
                m == "POST" && p == "/api-ar/chats" -> s.createChat(u)
                m == "GET" && p == "/api-ar/messages" -> s.messages(u, q)
                m == "POST" && p == "/api-ar/messages" -> s.sendMessage(u, b)
                // admin: the shop's side
                m == "GET" && p == "/admin/chats" -> s.adminChats()
                m == "POST" && seg.size == 5 && p.startsWith("/admin/chats/") && seg[4] == "messages" -> s.adminSend(seg[3], b)
                m == "POST" && seg.size == 5 && p.startsWith("/admin/chats/") && seg[4] == "read" -> s.adminRead(seg[3])
                m == "POST" && seg.size == 5 && p.startsWith("/admin/complaints/") && seg[4] == "reply" -> s.replyComplaint(seg[3], b)
                m == "POST" && seg.size == 5 && p.startsWith("/admin/orders/") && seg[4] == "status" -> s.setOrderStatus(seg[3], b)
                m == "GET" && p == "/admin/codes" -> env(200, "", s.pendingCodes())
                m == "GET" && p == "/admin/reports" -> s.adminReports()
                m == "POST" && p == "/admin/reset" -> { s.reset(); env(200, "reset") }
                else -> fail(404, "no route for $m $p")
            }
        }
    }

    private fun send(ex: HttpExchange, code: Int, type: String, bytes: ByteArray, head: Boolean = false) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (head || bytes.isEmpty()) -1 else bytes.size.toLong())
        if (!head && bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    }

    // ------------------------------------------------------------ uploads and media

    /** Multipart form-data: the part named "file" (or the first part with a file name) is stored under a unique name. */
    private fun upload(contentType: String, raw: ByteArray): JsonObject {
        val boundary = Regex("""boundary="?([^";]+)"?""").find(contentType)?.groupValues?.get(1)
            ?: return fail(400, "expected multipart/form-data")
        val delim = "--$boundary".toByteArray(Charsets.ISO_8859_1)
        var pos = indexOf(raw, delim, 0)
        while (pos >= 0) {
            val headStart = pos + delim.size + 2
            val headEnd = indexOf(raw, "\r\n\r\n".toByteArray(), headStart)
            if (headStart > raw.size || headEnd < 0) break
            val next = indexOf(raw, "\r\n".toByteArray() + delim, headEnd + 4)
            if (next < 0) break
            val headers = String(raw, headStart, headEnd - headStart, Charsets.UTF_8)
            val disposition = headers.lines().firstOrNull { it.lowercase().startsWith("content-disposition") } ?: ""
            val name = Regex("""\bname="([^"]*)"""").find(disposition)?.groupValues?.get(1)
            val fileName = Regex("""filename="([^"]*)"""").find(disposition)?.groupValues?.get(1)
            if (name == "file" || fileName != null) {
                val data = raw.copyOfRange(headEnd + 4, next)
                if (data.isEmpty()) return fail(400, "the file is empty")
                val partType = headers.lines().firstOrNull { it.lowercase().startsWith("content-type") }?.substringAfter(':')?.trim()
                val sniffed = sniff(data) ?: partType?.takeIf { it.isNotBlank() } ?: "application/octet-stream"
                val ext = fileName?.substringAfterLast('/')?.substringAfterLast('.', "")?.lowercase()?.filter { it.isLetterOrDigit() }?.take(5)
                    ?.takeIf { it.isNotEmpty() } ?: extFor(sniffed)
                val unique = UUID.randomUUID().toString().replace("-", "") + "." + ext
                for (f in listOf(File(uploads, unique), File(uploads, "thumb_$unique"))) { f.writeBytes(data); f.deleteOnExit() }
                return env(201, "ok", obj("name" to unique, "path" to "uploads/$unique", "type" to sniffed,
                    "url" to baseUrl + "uploads/$unique", "size" to data.size))
            }
            pos = next + 2
        }
        return fail(400, "no file part named \"file\"")
    }

    private fun indexOf(a: ByteArray, pat: ByteArray, from: Int): Int {
        var i = from.coerceAtLeast(0)
        outer@ while (i <= a.size - pat.size) {
            for (j in pat.indices) if (a[i + j] != pat[j]) { i++; continue@outer }
            return i
        }
        return -1
    }

    /** The type from the bytes, not the name (the app sends PNG named .jpg and 3GP named .m4a). */
    private fun sniff(b: ByteArray): String? {
        fun at(i: Int, s: String) = b.size >= i + s.length && String(b, i, s.length, Charsets.ISO_8859_1) == s
        return when {
            at(0, "\u0089PNG") -> "image/png"
            b.size > 2 && b[0] == 0xFF.toByte() && b[1] == 0xD8.toByte() -> "image/jpeg"
            at(0, "GIF8") -> "image/gif"
            at(0, "RIFF") && at(8, "WEBP") -> "image/webp"
            at(4, "ftyp") && at(8, "3g") -> "audio/3gpp"
            at(4, "ftyp") && at(8, "M4A") -> "audio/mp4"
            at(4, "ftyp") -> "video/mp4"
            at(0, "#!AMR") -> "audio/amr"
            at(0, "ID3") || at(0, "OggS") -> if (at(0, "ID3")) "audio/mpeg" else "audio/ogg"
            else -> null
        }
    }
    private fun extFor(type: String) = mapOf("image/png" to "png", "image/jpeg" to "jpg", "image/gif" to "gif",
        "image/webp" to "webp", "audio/3gpp" to "3gp", "audio/mp4" to "m4a", "video/mp4" to "mp4", "audio/amr" to "amr",
        "audio/mpeg" to "mp3", "audio/ogg" to "ogg")[type] ?: "bin"

    /** /uploads/seed/<f> from media/, /uploads/<f> from the upload folder; thumb_<f> falls back to <f>. */
    private fun mediaFile(path: String): File? {
        val parts = path.removePrefix("/").removePrefix("uploads/").split('/')
        if (!path.removePrefix("/").startsWith("uploads/") || parts.any { it == ".." || it.isEmpty() }) return null
        val root = if (parts.size == 2 && parts[0] == "seed") File(dir, "media") else if (parts.size == 1) uploads else return null
        val name = parts.last()
        return File(root, name).takeIf { it.isFile } ?: File(root, name.removePrefix("thumb_")).takeIf { name.startsWith("thumb_") && it.isFile }
    }

    private fun media(ex: HttpExchange, rel: String) {
        val head = ex.requestMethod.equals("HEAD", true)
        val file = mediaFile("uploads/$rel")
        if (file == null || !(ex.requestMethod.equals("GET", true) || head)) {
            send(ex, 404, "application/json; charset=utf-8", gson.toJson(fail(404, "no such file")).toByteArray()); return
        }
        val bytes = file.readBytes()
        val type = sniff(bytes) ?: "application/octet-stream"
        ex.responseHeaders.set("Accept-Ranges", "bytes")
        val range = Regex("""bytes=(\d*)-(\d*)""").find(ex.requestHeaders.getFirst("Range") ?: "")
        if (range != null && bytes.isNotEmpty()) {
            val (a, z) = range.destructured
            val start = if (a.isEmpty()) (bytes.size - (z.toLongOrNull() ?: 0).toInt()).coerceAtLeast(0) else a.toInt()
            val end = if (a.isEmpty() || z.isEmpty()) bytes.size - 1 else minOf(z.toInt(), bytes.size - 1)
            if (start >= bytes.size || start > end) {
                ex.responseHeaders.set("Content-Range", "bytes */${bytes.size}")
                send(ex, 416, type, ByteArray(0)); return
            }
            ex.responseHeaders.set("Content-Range", "bytes $start-$end/${bytes.size}")
            send(ex, 206, type, bytes.copyOfRange(start, end + 1), head)
        } else send(ex, 200, type, bytes, head)
    }
}

fun main() {
    ShopServer.start()
    println("[shop-server] running; stop with Ctrl-C")
    Thread.currentThread().join()
}
