package ru.jalnezo.donmed

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import ru.jalnezo.simedpatientcommon.TestApplication
import ru.jalnezo.simedpatientcommon.TestSupport
import ru.jalnezo.simedpatientcommon.start.StartActivity

/**
 * Starts the app as a user would, with Robolectric as its host: the stand-in clinic server, then
 * the launcher activity and each activity it starts. Prints the text on the screen and saves a
 * screenshot to target/screen.png (the text also to target/screen.txt).
 * Not a test (the test run leaves it out): `mvn -q test -Dtest=AppRun -Dsurefire.failIfNoSpecifiedTests=false; cat target/screen.txt`.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestApplication::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppRun {
    companion object {
        /** Up before the app's onCreate, which loads the clinic's data from it. */
        @BeforeClass @JvmStatic
        fun server() { clinicserver.ClinicServer.start() }
    }

    @Test
    fun run() {
        // Animations off, so the pages' endless progress indicators do not spin the looper forever.
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        android.provider.Settings.Global.putFloat(app.contentResolver, android.provider.Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        var activity: Activity = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        val end = System.currentTimeMillis() + (System.getProperty("app.seconds") ?: "8").toLong() * 1000
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS)
            shadowOf(activity).nextStartedActivity?.let {
                @Suppress("UNCHECKED_CAST")
                activity = Robolectric.buildActivity(Class.forName(it.component!!.className) as Class<Activity>, it).setup().get()
            }
            Thread.sleep(50)
        }
        // Surefire keeps a test's output in its report file, so the text goes to target/screen.txt as well.
        val text = "Screen of ${activity.javaClass.simpleName}:\n" + TestSupport.texts(activity).joinToString("") { "  $it\n" }
        print(text)
        File("target/screen.txt").writeText(text)
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/screen.png")
    }
}
