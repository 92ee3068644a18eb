package cn.belnevex.suibo.tv

import android.view.KeyEvent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start command (see README), not a test: launches TvMainActivity under Robolectric, plays the
 * steps given in -Dtv.steps, separated by ";" (type:text, key:ENTER, click:text, wait:seconds),
 * and prints the screen at the start and after each step.
 */
@RunWith(RobolectricTestRunner::class)
class TvStart {
    @Test
    fun start() {
        TvHost.installRecogniser()
        val host = TvHost()
        host.run(1_000)
        println("== TvMainActivity\n${host.screen()}")
        System.getProperty("tv.steps").orEmpty().split(";").map(String::trim).filter(String::isNotEmpty).forEach { step ->
            val argument = step.substringAfter(':')
            when (step.substringBefore(':')) {
                "type" -> host.type(argument)
                "key" -> host.key(KeyEvent.keyCodeFromString("KEYCODE_$argument"))
                "click" -> host.click(argument)
                "voice" -> host.speak(argument)
                "wait" -> host.run((argument.toDouble() * 1_000).toLong())
                else -> error("unknown step $step")
            }
            host.run(1_000)
            println("== $step (${host.activity.javaClass.simpleName})\n${host.screen()}")
        }
    }
}
