package cn.belnevex.suibo.tv

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.speech.RecognizerIntent
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity

/**
 * The host's part under Robolectric, for the start command and the tests: starts TvMainActivity,
 * starts the app's activities it asks for and returns from them when they finish, delivers text,
 * keys and clicks, runs the main looper in step with real time, and reads what the screen shows.
 */
class TvHost {
    private val stack = mutableListOf<ActivityController<out Activity>>(Robolectric.buildActivity(TvMainActivity::class.java).setup())
    /** Requests to other apps' activities, newest last. */
    private val external = mutableListOf<ShadowActivity.IntentForResult>()
    val activity: Activity get() = stack.last().get()

    /** Runs the main looper for about ms of real time, its clock moving along. */
    fun run(ms: Long = 300) {
        val end = System.currentTimeMillis() + ms
        do {
            focus()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            follow()
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
    }

    fun until(timeoutMs: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out; the screen shows:\n${screen()}" }
            run(50)
        }
    }

    /** Robolectric's Activity.getCurrentFocus answers only what it is told: the window's focus. */
    private fun focus() = shadowOf(activity).setCurrentFocus(activity.window.currentFocus)

    private fun follow() {
        val request = shadowOf(activity).nextStartedActivityForResult
        val started = request?.intent
        if (started?.component?.packageName == activity.packageName) {
            stack.last().pause().stop()
            @Suppress("UNCHECKED_CAST")
            stack += Robolectric.buildActivity(Class.forName(started.component!!.className) as Class<Activity>, started).setup()
        } else if (request != null) {
            external += request
        }
        if (stack.size > 1 && activity.isFinishing) {
            stack.removeAt(stack.size - 1).pause().stop().destroy()
            stack.last().restart().start().resume()
        }
    }

    fun views(root: View = activity.window.decorView): List<View> =
        if (!root.isShown) emptyList() else listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    /** The first text that is, or else starts with, text; fields are left out. */
    fun find(text: String): TextView = views().filterIsInstance<TextView>().filter { it !is EditText }.let { texts ->
        texts.firstOrNull { it.text.toString() == text } ?: texts.firstOrNull { it.text.startsWith(text) } ?: error("no \"$text\" on the screen:\n${screen()}")
    }

    /** Clicks the text, or the card or button that holds it. */
    fun click(text: String) {
        var view: View = find(text)
        while (!view.isClickable && view.parent is View) view = view.parent as View
        focus()
        view.performClick()
        run()
    }

    fun type(text: String) {
        (activity.currentFocus as? EditText ?: views().filterIsInstance<EditText>().first()).setText(text)
        run(50)
    }

    fun key(code: Int) {
        focus()
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        run()
    }

    /** The recogniser stand-in answers the app's request with what was said. */
    fun speak(words: String) {
        click("语音")
        shadowOf(activity).callOnActivityResult(external.last().requestCode, Activity.RESULT_OK, Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(words)))
        run()
    }

    /** One line a text, in screen order; [ ] marks what can be clicked, * the focused view. */
    fun screen(): String = views().filterIsInstance<TextView>().joinToString("\n") { view ->
        val text = view.text.toString().ifEmpty { (view as? EditText)?.hint?.let { "($it)" } ?: "" }.replace("\n", " / ")
        (if (view.isFocused) "*" else " ") + if (view.isClickable && view !is EditText) "[$text]" else text
    }.lines().filter { it.trim() != "" && it.trim() != "*" }.joinToString("\n")

    companion object {
        /**
         * The speech recogniser is a device: registers a stand-in activity for its intent. Called
         * before the activity starts, which offers voice search only when a recogniser is installed.
         */
        fun installRecogniser() {
            val recogniser = ComponentName("org.example.voice", "org.example.voice.Recogniser")
            shadowOf(RuntimeEnvironment.getApplication().packageManager).apply {
                addActivityIfNotPresent(recogniser)
                addIntentFilterForActivity(recogniser, IntentFilter(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply { addCategory(Intent.CATEGORY_DEFAULT) })
            }
        }
    }
}

/**
 * Starts stubs/serve.py unless something already answers on port 443 (it is stopped when the JVM
 * exits), before any TLS: the server makes the certificate that the JVM is told to trust.
 */
object TvStub {
    private val started by lazy {
        if (!answers()) {
            val process = ProcessBuilder("python3", "stubs/serve.py").redirectErrorStream(true).redirectOutput(java.io.File("target/stub.log")).start()
            Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
            val end = System.currentTimeMillis() + 30_000
            while (!answers()) {
                check(process.isAlive && System.currentTimeMillis() < end) { "stubs/serve.py did not start: see target/stub.log" }
                Thread.sleep(100)
            }
        }
    }

    private fun answers() = runCatching { java.net.Socket("127.0.0.1", 443).close() }.isSuccess

    fun start() = started

    /** Subscribes the app to the stand-in's sources. */
    fun subscribe(address: String = "https://app.example/suibo/cms.json") =
        start().let { cn.belnevex.suibo.vod.CmsSubscriptions(RuntimeEnvironment.getApplication()).refresh(address) }
}
