/*
 * Speech calls that take optional text and return integer status codes.
 */
package com.hm.cashbook.controller

interface ITTSController {
    fun speak(text: String?): Int
    fun speakList(text: String?): Int
    fun synthesize(text: String?): Int
    fun stop(): Int
}
