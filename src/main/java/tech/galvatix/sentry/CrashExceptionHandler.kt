/*
 * Reports an uncaught throwable to the Sentry client as a DEBUG event, passes it to the earlier
 * handler, and then restores that handler as the process default.
 */
package tech.galvatix.sentry

import io.sentry.core.SentryClient
import io.sentry.core.SentryEvent
import io.sentry.core.SentryLevel

class CrashExceptionHandler(var client: SentryClient, var defaultHandler: Thread.UncaughtExceptionHandler?) : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(t: Thread, e: Throwable) {
        val event = SentryEvent(e)
        event.level = SentryLevel.DEBUG
        client.captureEvent(event)
        defaultHandler?.uncaughtException(t, e)
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler)
    }
}
