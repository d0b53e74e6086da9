package iq.alkafeel.shamsalghary

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.squareup.picasso.PicassoProvider
import java.net.Socket
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.server.ShopServer

/** The host's duties that Robolectric leaves undone, shared by the tests and the start (RunApp). */
object Host {
    /** Starts the backend replacement unless it is already up, creates Picasso's provider and connects the network. */
    fun prepare() {
        if (!listening(8765)) ShopServer.start()
        Robolectric.setupContentProvider(PicassoProvider::class.java, "iq.alkafeel.shamsalghary.com.squareup.picasso")
        val cm = ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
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
