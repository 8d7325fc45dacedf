/*
 * Wraps the Baidu SpeechSynthesizer singleton as an ITTSController. init must run first: it fills
 * the lateinit synthesizer, sets it to online mode and attaches a listener that only logs speech
 * start, finish and errors. It also publishes the object through instance. The speaking methods
 * reject empty text with -1 and otherwise return the synthesizer's own code.
 */
package com.hm.cashbook.controller

import android.content.Context
import android.text.TextUtils
import com.baidu.tts.client.SpeechError
import com.baidu.tts.client.SpeechSynthesizer
import com.baidu.tts.client.SpeechSynthesizerListener
import com.baidu.tts.client.TtsMode
import com.orhanobut.logger.Logger

object TTSController : ITTSController {
    /**
     * Stays null until init runs, so callers reading it earlier get null.
     */
    var instance: ITTSController? = null
    /**
     * Every method below reads this, so calling any of them before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var tts: SpeechSynthesizer

    fun init(context: Context, debugMode: Boolean) {
        instance = this
        tts = SpeechSynthesizer.getInstance()
        tts.setContext(context)
        tts.setAppId("YOUR_APP_ID")
        tts.setApiKey("YOUR_API_KEY", "YOUR_SECRET_KEY")
        tts.initTts(TtsMode.ONLINE)
        tts.setParam(SpeechSynthesizer.PARAM_SPEAKER, "0")
        tts.setStereoVolume(1f, 1f)
        tts.setSpeechSynthesizerListener(object : SpeechSynthesizerListener {
            override fun onSynthesizeStart(utteranceId: String?) {
            }

            override fun onSynthesizeDataArrived(utteranceId: String?, p1: ByteArray?, p2: Int, p3: Int) {
            }

            override fun onSynthesizeFinish(utteranceId: String?) {
            }

            override fun onSpeechStart(utteranceId: String?) {
                Logger.e("TTSController-onSpeechStart:$utteranceId")
            }

            override fun onSpeechProgressChanged(utteranceId: String?, p1: Int) {
            }

            override fun onSpeechFinish(utteranceId: String?) {
                Logger.e("TTSController-onSpeechFinish:$utteranceId")
            }

            override fun onError(utteranceId: String?, error: SpeechError?) {
                Logger.e("TTSController-onError:$utteranceId\n${error?.toString()}")
            }
        })
    }

    override fun speak(text: String?): Int {
        // Stopping first makes each new call interrupt current playback. It runs even when the
        // text is empty, so speak(null) still silences playback and returns -1.
        stop()

        if (TextUtils.isEmpty(text)) {
            return -1
        }
        Logger.e("TTSController-Speak:$text")
        val ret = tts.speak(text)
        Logger.e("TTSController-Speak-Done:$ret")
        return ret
    }

    /**
     * Unlike speak, this does not call stop first, so playback already in progress is not cut off
     * here.
     */
    override fun speakList(text: String?): Int {
        if (TextUtils.isEmpty(text)) {
            return -1
        }
        Logger.e("TTSController-Speak:$text")
        val ret = tts.speak(text)
        Logger.e("TTSController-Speak-Done:$ret")
        return ret
    }

    override fun synthesize(text: String?): Int {
        if (TextUtils.isEmpty(text)) {
            return -1
        }
        Logger.e("TTSController-synthesize:$text")
        val ret = tts.synthesize(text)
        Logger.e("TTSController-synthesize-Done:$ret")
        return ret
    }

    override fun stop(): Int {
        Logger.e("TTSController-stop")
        return tts.stop()
    }
}
