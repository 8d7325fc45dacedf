// Stand-in for the speech SDK calls TTSController makes (the SDK is not served and its device/cloud speech service is not rebuilt): it checks its setup and input and reports the synthesis and speech events in order, without producing real audio.
package com.baidu.tts.client

import android.content.Context

/** Which engine the synthesizer uses. */
enum class TtsMode { ONLINE, OFFLINE, MIX }

/** An error reported to [SpeechSynthesizerListener.onError]. */
class SpeechError(val code: Int, val description: String?) {
    override fun toString(): String = "SpeechError(code=$code, description=$description)"
}

/** Events of one utterance, reported in the order listed. */
interface SpeechSynthesizerListener {
    fun onSynthesizeStart(utteranceId: String?)
    fun onSynthesizeDataArrived(utteranceId: String?, data: ByteArray?, progress: Int, engineType: Int)
    fun onSynthesizeFinish(utteranceId: String?)
    fun onSpeechStart(utteranceId: String?)
    fun onSpeechProgressChanged(utteranceId: String?, progress: Int)
    fun onSpeechFinish(utteranceId: String?)
    fun onError(utteranceId: String?, error: SpeechError?)
}

/**
 * The synthesizer singleton. speak/synthesize return 0 when the utterance was handled and a
 * negative error code (also reported through onError) when the synthesizer is not initialised or
 * the text is empty. Events are reported synchronously on the calling thread.
 */
class SpeechSynthesizer private constructor() {
    private var context: Context? = null
    private var appId: String? = null
    private var apiKey: String? = null
    private var secretKey: String? = null
    private var mode: TtsMode? = null
    private val params = HashMap<String, String>()
    private var listener: SpeechSynthesizerListener? = null
    private var nextUtterance = 0

    /** The engine's settings, as set through [setParam]. */
    val paramMap: Map<String, String>
        get() = params

    @Synchronized
    fun setContext(context: Context?) {
        this.context = context?.applicationContext ?: context
    }

    @Synchronized
    fun setAppId(appId: String?): Int {
        this.appId = appId
        return if (appId.isNullOrEmpty()) ERROR_INVALID_PARAM else 0
    }

    @Synchronized
    fun setApiKey(apiKey: String?, secretKey: String?): Int {
        this.apiKey = apiKey
        this.secretKey = secretKey
        return if (apiKey.isNullOrEmpty() || secretKey.isNullOrEmpty()) ERROR_INVALID_PARAM else 0
    }

    /** Initialises the engine: a context is needed, and the online modes need the app id and keys. */
    @Synchronized
    fun initTts(mode: TtsMode): Int {
        if (context == null) return ERROR_NO_CONTEXT
        if (mode != TtsMode.OFFLINE &&
            (appId.isNullOrEmpty() || apiKey.isNullOrEmpty() || secretKey.isNullOrEmpty())
        ) return ERROR_NOT_AUTHORISED
        this.mode = mode
        return 0
    }

    @Synchronized
    fun setParam(key: String, value: String): Int {
        if (key.isEmpty()) return ERROR_INVALID_PARAM
        params[key] = value
        return 0
    }

    /** Checks the left and right volume, each from 0 to 1 (no audio is played here). */
    @Synchronized
    fun setStereoVolume(left: Float, right: Float): Int {
        if (left !in 0f..1f || right !in 0f..1f) return ERROR_INVALID_PARAM
        return 0
    }

    @Synchronized
    fun setSpeechSynthesizerListener(listener: SpeechSynthesizerListener?) {
        this.listener = listener
    }

    /** Synthesizes and speaks [text]: synthesis events, then speech events. */
    fun speak(text: String?): Int = run(text, play = true)

    /** Synthesizes [text] only; the audio goes to onSynthesizeDataArrived. */
    fun synthesize(text: String?): Int = run(text, play = false)

    /** Stops speaking; events are reported synchronously, so nothing is left running. */
    fun stop(): Int = 0

    private fun run(text: String?, play: Boolean): Int {
        val id: String
        val l: SpeechSynthesizerListener?
        val engine: TtsMode?
        synchronized(this) {
            id = (nextUtterance++).toString()
            l = listener
            engine = mode
        }
        val error = when {
            engine == null -> SpeechError(ERROR_NOT_INITIALISED, "synthesizer not initialised")
            text.isNullOrEmpty() -> SpeechError(ERROR_EMPTY_TEXT, "text is empty")
            text.length > MAX_TEXT_LENGTH -> SpeechError(ERROR_TEXT_TOO_LONG, "text longer than $MAX_TEXT_LENGTH characters")
            else -> null
        }
        if (error != null) {
            l?.onError(id, error)
            return error.code
        }
        val chars = text!!.length
        l?.onSynthesizeStart(id)
        // 16-bit silence, one short block per character, stands in for the audio.
        l?.onSynthesizeDataArrived(id, ByteArray(chars * BYTES_PER_CHAR), chars, engine!!.ordinal)
        l?.onSynthesizeFinish(id)
        if (play) {
            l?.onSpeechStart(id)
            l?.onSpeechProgressChanged(id, chars)
            l?.onSpeechFinish(id)
        }
        return 0
    }

    companion object {
        const val PARAM_SPEAKER = "speaker"

        const val ERROR_NOT_INITIALISED = -1
        const val ERROR_EMPTY_TEXT = -2
        const val ERROR_TEXT_TOO_LONG = -3
        const val ERROR_INVALID_PARAM = -4
        const val ERROR_NO_CONTEXT = -5
        const val ERROR_NOT_AUTHORISED = -6

        private const val MAX_TEXT_LENGTH = 1024
        private const val BYTES_PER_CHAR = 32

        @Volatile
        private var instance: SpeechSynthesizer? = null

        @JvmStatic
        fun getInstance(): SpeechSynthesizer =
            instance ?: synchronized(this) { instance ?: SpeechSynthesizer().also { instance = it } }
    }
}
