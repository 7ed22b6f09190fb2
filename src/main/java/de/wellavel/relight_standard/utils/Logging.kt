/*
 * Filters Android log output by a single threshold, logLevel, which is compared with the
 * android.util.Log priority constants; a lower value lets more through. init stores the
 * application and keeps the current logLevel only if the app's BuildConfig.DEBUG reads as debug;
 * otherwise it forces ERROR, so a lower level set before init lasts only in debug builds. Each
 * output method checks its gate and then writes with a tag made of a fixed marker, the date and
 * the caller's file, method and line.
 */
package de.wellavel.relight_standard.utils

import android.app.Application
import android.content.Context
import android.util.Log
import java.util.Date

object Logging {

    private val FAILED = "Failed."

    private var application: Application? = null
    /**
     * The default lets only error and failed messages through until a lower priority such as
     * Log.DEBUG is assigned.
     */
    var logLevel = Log.ERROR

    fun hasVerboseLevel(): Boolean = logLevel <= Log.VERBOSE

    fun hasDebugLogLevel(): Boolean = logLevel <= Log.DEBUG

    fun hasInfoLogLevel(): Boolean = logLevel <= Log.INFO

    fun hasWarnLogLevel(): Boolean = logLevel <= Log.WARN

    fun hasErrorLogLevel(): Boolean = logLevel <= Log.ERROR

    fun init(application: Application) {
        Logging.application = application
        logLevel = if (hasProjectDebugMode(application)) logLevel else Log.ERROR
    }

    fun verbose(message: String?) {
        if (hasVerboseLevel()) {
            // Verbose messages are written at debug priority, so logcat filters them like debug
            // output.
            Log.d(obtainPrefix(), message.toString())
        }
    }

    fun debug(message: String?) {
        if (hasDebugLogLevel()) {
            Log.d(obtainPrefix(), message.toString())
        }
    }

    fun info(message: String?) {
        if (hasInfoLogLevel()) {
            Log.i(obtainPrefix(), message.toString())
        }
    }

    fun warn(message: String?) {
        if (hasWarnLogLevel()) {
            Log.w(obtainPrefix(), message.toString())
        }
    }

    fun error(message: String?) {
        if (hasErrorLogLevel()) {
            Log.e(obtainPrefix(), message.toString())
        }
    }

    fun failed() {
        if (hasErrorLogLevel()) {
            Log.e(obtainPrefix(), FAILED)
        }
    }

    fun hasProjectDebugMode(context: Context): Boolean {
        val debug = obtainBuildConfigValue(context, "DEBUG")
        // A missing BuildConfig class or field gives null here, which counts as debug mode and
        // keeps logLevel.
        return if (debug is Boolean) debug else true
    }

    fun obtainBuildConfigValue(context: Context, fieldName: String): Any? {
        try {
            val clazz = Class.forName(context.packageName + ".BuildConfig")
            val field = clazz.getField(fieldName)
            return field.get(null)
        } catch (ex: ClassNotFoundException) {
            ex.printStackTrace()
        } catch (ex: NoSuchFieldException) {
            ex.printStackTrace()
        } catch (ex: IllegalAccessException) {
            ex.printStackTrace()
        }
        return null
    }

    private fun obtainPrefix(): String {
        // The whole prefix becomes the Log tag, and the message is passed separately.
        return "[BLE_RGB " + obtainTimeString() + " " + obtainLogCallInfo() + "] "
    }

    private fun obtainTimeString(): String {
        return Date().toString()
    }

    private fun obtainLogCallInfo(): String {
        val sts = Thread.currentThread().stackTrace
        if (sts.size < 6) return ""
        // Frame 5 is the code that called one of the public logging methods
        val st = sts[5]

        return st.fileName + ":" + st.methodName + ":" + st.lineNumber
    }

}
