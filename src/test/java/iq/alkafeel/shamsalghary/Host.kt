package iq.alkafeel.shamsalghary

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.squareup.picasso.PicassoProvider
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URL
import java.net.URLStreamHandler
import java.time.Duration
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import iq.alkafeel.shamsalghary.utils.User
import iq.alkafeel.shamsalghary.utils.loadUser
import iq.alkafeel.shamsalghary.utils.saveUser
import iq.alkafeel.shamsalghary.utils.theUser
import stubs.server.ShopServer

/** The host's duties that Robolectric leaves undone, shared by the tests and the start (RunApp). */
object Host {
    /** Starts the backend replacement unless it is already up, creates Picasso's provider and connects the network. */
    fun prepare() {
        androidHttp
        if (!listening(8765)) ShopServer.start()
        Robolectric.setupContentProvider(PicassoProvider::class.java, "iq.alkafeel.shamsalghary.com.squareup.picasso")
        val cm = ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** Stores the seed's registered user (stubs/server/seed.json) as a signed-in user would be stored. */
    fun signIn() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        theUser = User("", "", "", "", "", "", "", "", "")
        saveUser(context, User("1001", "علي حسن الكربلائي", "+9647700000001", "ali.hassan@mail.test",
            "http://127.0.0.1:8765/uploads/seed/avatar.png", "{\"id\":14,\"name\":\"كربلاء\"}",
            "كربلاء - حي العباس - شارع 12", "seed-token-1001-0123456789", ""))
    }

    /**
     * Android's HttpURLConnection writes a POST or PUT body without doOutput, as the app expects;
     * the JVM's throws. Once per JVM, http connections go through one that behaves as Android's.
     */
    private val androidHttp by lazy {
        val jdk = URL("http://127.0.0.1/")
        try {
            URL.setURLStreamHandlerFactory { protocol ->
                if (protocol != "http") null else object : URLStreamHandler() {
                    override fun openConnection(u: URL) = AndroidHttpConnection(URL(jdk, u.toString()).openConnection() as HttpURLConnection)
                }
            }
        } catch (e: Error) { /* another sandbox of this JVM set it already */ }
    }

    private class AndroidHttpConnection(private val c: HttpURLConnection) : HttpURLConnection(c.url) {
        override fun getOutputStream(): OutputStream { c.doOutput = true; return c.outputStream }
        override fun connect() = c.connect()
        override fun disconnect() = c.disconnect()
        override fun usingProxy() = c.usingProxy()
        override fun getInputStream(): InputStream = c.inputStream
        override fun getErrorStream(): InputStream? = c.errorStream
        override fun getResponseCode() = c.responseCode
        override fun getResponseMessage(): String? = c.responseMessage
        override fun setRequestMethod(method: String) { c.requestMethod = method }
        override fun getRequestMethod(): String = c.requestMethod
        override fun setRequestProperty(key: String, value: String?) = c.setRequestProperty(key, value)
        override fun addRequestProperty(key: String, value: String?) = c.addRequestProperty(key, value)
        override fun getRequestProperty(key: String): String? = c.getRequestProperty(key)
        override fun getHeaderField(name: String?): String? = c.getHeaderField(name)
        override fun getHeaderField(n: Int): String? = c.getHeaderField(n)
        override fun getHeaderFieldKey(n: Int): String? = c.getHeaderFieldKey(n)
        override fun getHeaderFields(): Map<String?, List<String>> = c.headerFields
        override fun setDoOutput(dooutput: Boolean) { c.doOutput = dooutput }
        override fun setDoInput(doinput: Boolean) { c.doInput = doinput }
        override fun setConnectTimeout(timeout: Int) { c.connectTimeout = timeout }
        override fun setReadTimeout(timeout: Int) { c.readTimeout = timeout }
        override fun setUseCaches(usecaches: Boolean) { c.useCaches = usecaches }
        override fun setChunkedStreamingMode(chunklen: Int) = c.setChunkedStreamingMode(chunklen)
        override fun setFixedLengthStreamingMode(contentLength: Int) = c.setFixedLengthStreamingMode(contentLength)
    }

    /** A call to the backend replacement as [token]'s user, with [body] (JSON) as the app sends it; the answer's JSON. */
    fun http(method: String, path: String, body: Any? = null, token: String = "0"): JSONObject {
        val c = URL("http://127.0.0.1:8765/$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        c.setRequestProperty("Authorization", "bearer $token")
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        if (body != null) { c.doOutput = true; c.outputStream.use { it.write(body.toString().toByteArray()) } }
        return JSONObject(c.inputStream.bufferedReader().readText())
    }

    /** A new customer signed up over HTTP with SignUpAC's body and the code the replacement printed; the login result. */
    fun signUp(phone: String, name: String = "زبون $phone", provinceId: Int = 14, address: String = "كربلاء"): JSONObject {
        http("POST", "api-as/Auth/sendCode", JSONObject().put("phoneNumber", phone))
        val code = http("GET", "admin/codes").getJSONObject("result").getString(phone)
        return http("POST", "api-as/Auth/signup", JSONObject().put("fullName", name).put("phoneNumber", phone)
            .put("provinceId", provinceId).put("addres", address).put("imageUrl", "null").put("token", code)).getJSONObject("result")
    }

    /** Stores a login result's user as Auth stores it, and returns it as the app loads it. */
    fun store(login: JSONObject): User {
        val u = login.getJSONObject("userData")
        val context = ApplicationProvider.getApplicationContext<Context>()
        theUser = User("", "", "", "", "", "", "", "", "")
        saveUser(context, User(u.getString("id"), u.getString("fullName"), u.getString("phoneNumber"), "", u.getString("imageUrl"),
            u.getString("province"), u.getString("addres"), login.getString("accessToken"), login.getString("expiration")))
        return loadUser(context)
    }

    private fun listening(port: Int) = try { Socket("127.0.0.1", port).close(); true } catch (e: Exception) { false }

    /** Lets the main looper and the app's own threads run until [done] holds or [seconds] pass. */
    fun runUntil(seconds: Long = 10, done: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < deadline) {
            Thread.sleep(20); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return true
        }
        return done()
    }
}
