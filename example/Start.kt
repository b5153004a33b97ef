// Starts the app as a device would: the stand-in server, then MainActivity (the
// launcher) under Robolectric; follows it to the screen it opens and prints what
// that screen shows. Run: mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
package example

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.privazo.player.MainActivity
import com.privazo.stub.StubServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test fun start() {
        StubServer.start()
        var screen: Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(screen).nextStartedActivity?.let { next ->
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(next.component!!.className) as Class<Activity>
            screen = Robolectric.buildActivity(cls, next).setup().get()
        }
        shadowOf(Looper.getMainLooper()).idle()
        println("== ${screen.javaClass.simpleName}: ${screen.title}")
        print(screen.window.decorView)
    }

    private fun print(v: View) {
        if (v is TextView && v.visibility == View.VISIBLE && v.text.isNotEmpty()) println(v.text)
        if (v is ViewGroup) for (i in 0 until v.childCount) print(v.getChildAt(i))
    }
}
