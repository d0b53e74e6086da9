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
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import iq.alkafeel.shamsalghary.utils.User
import iq.alkafeel.shamsalghary.utils.saveUser
import iq.alkafeel.shamsalghary.utils.theUser
import stubs.server.ShopServer

/** The host's duties that Robolectric leaves undone, shared by the tests and the start (RunApp). */
object Host {
    /** Starts the backend replacement unless it is already up, creates Picasso's provider and connects the network. */
    fun prepare() {
        androidLikeHttp()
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

    /**
     * Android's HttpURLConnection (OkHttp) lets a POST or PUT write its body without
     * setDoOutput(true), and the app's calls rely on that; the JDK's, which Robolectric leaves in
     * place, refuses. So every http URL opens the JDK's connection wrapped in [AndroidLikeHttp].
     * The factory can be set once per JVM; later calls (another sandbox) keep the first.
     */
    private val jdkBase = URL("http://127.0.0.1/") // made before the factory is set: holds the JDK's handler
    private fun androidLikeHttp() = try {
        URL.setURLStreamHandlerFactory { p ->
            if (p != "http") null else object : URLStreamHandler() {
                override fun openConnection(u: URL) = AndroidLikeHttp(URL(jdkBase, u.toString()).openConnection() as HttpURLConnection)
            }
        }
    } catch (e: Error) { }
}

/** The JDK's connection [c], but output turns on when the body is asked for, as on Android. */
private class AndroidLikeHttp(private val c: HttpURLConnection) : HttpURLConnection(c.url) {
    override fun getOutputStream(): OutputStream { c.doOutput = true; return c.outputStream }
    override fun getInputStream(): InputStream = c.inputStream
    override fun getErrorStream(): InputStream? = c.errorStream
    override fun connect() = c.connect()
    override fun disconnect() = c.disconnect()
    override fun usingProxy() = c.usingProxy()
    override fun getResponseCode() = c.responseCode
    override fun getResponseMessage(): String? = c.responseMessage
    override fun setRequestMethod(m: String) { c.requestMethod = m }
    override fun getRequestMethod(): String = c.requestMethod
    override fun setRequestProperty(k: String, v: String?) = c.setRequestProperty(k, v)
    override fun addRequestProperty(k: String, v: String?) = c.addRequestProperty(k, v)
    override fun getRequestProperty(k: String): String? = c.getRequestProperty(k)
    override fun getRequestProperties() = c.requestProperties
    override fun getHeaderField(n: String): String? = c.getHeaderField(n)
    override fun getHeaderField(n: Int): String? = c.getHeaderField(n)
    override fun getHeaderFieldKey(n: Int): String? = c.getHeaderFieldKey(n)
    override fun getHeaderFields() = c.headerFields
    override fun setDoOutput(b: Boolean) { c.doOutput = b }
    override fun getDoOutput() = c.doOutput
    override fun setDoInput(b: Boolean) { c.doInput = b }
    override fun setUseCaches(b: Boolean) { c.useCaches = b }
    override fun setConnectTimeout(t: Int) { c.connectTimeout = t }
    override fun getConnectTimeout() = c.connectTimeout
    override fun setReadTimeout(t: Int) { c.readTimeout = t }
    override fun getReadTimeout() = c.readTimeout
    override fun setInstanceFollowRedirects(b: Boolean) { c.instanceFollowRedirects = b }
    override fun getInstanceFollowRedirects() = c.instanceFollowRedirects
    override fun setChunkedStreamingMode(n: Int) = c.setChunkedStreamingMode(n)
    override fun setFixedLengthStreamingMode(n: Int) = c.setFixedLengthStreamingMode(n)
    override fun setFixedLengthStreamingMode(n: Long) = c.setFixedLengthStreamingMode(n)
    override fun setIfModifiedSince(t: Long) { c.ifModifiedSince = t }
}
