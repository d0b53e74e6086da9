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
import iq.alkafeel.shamsalghary.utils.User
import iq.alkafeel.shamsalghary.utils.saveUser
import iq.alkafeel.shamsalghary.utils.theUser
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
}
