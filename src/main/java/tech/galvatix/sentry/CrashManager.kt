/*
 * Builds Sentry Android options and a SentryClient for a DSN, and keeps only events whose stack
 * frames come from tech.galvatix modules. The serializer, transport gate, logger and event
 * processor are made by loading SDK classes by name and calling their declared constructors. Once
 * the client exists, each file in the cache directory is read, deleted, parsed with Gson and
 * captured. Only after that is a CrashExceptionHandler installed as the default handler.
 * setCachePath must run inside the options block so that sendCachedExceptions can read
 * cacheDirPath.
 */
package tech.galvatix.sentry

import android.content.Context
import com.google.gson.Gson
import io.sentry.android.core.BuildInfoProvider
import io.sentry.android.core.IBuildInfoProvider
import io.sentry.android.core.SentryAndroidOptions
import io.sentry.core.EnvelopeReader
import io.sentry.core.EventProcessor
import io.sentry.core.IEnvelopeReader
import io.sentry.core.ILogger
import io.sentry.core.ISerializer
import io.sentry.core.SentryClient
import io.sentry.core.SentryEvent
import io.sentry.core.SentryOptions
import io.sentry.core.transport.ITransportGate
import java.io.File
import java.io.FileInputStream

class CrashManager {
    fun createSentryClient(
        context: Context,
        dsn: String
    ) {
        val options = SentryAndroidOptions().apply {
            setSerializer(createSerializerInstance())
            setTransportGate(createTransportInstance(context))
            isDebug = true
            setLogger(createLoggerInstance())
            // Only events with a stack frame whose module contains "tech.galvatix" are kept. Returning
            // null drops the event.
            setBeforeSend { event, hint ->
                val isFromUmaLib = event.exceptions.any {
                    // The event is kept if any frame of any exception matches, so an event with an
                    // empty exception list is dropped.
                    it.stacktrace.frames.any { it.module.contains("tech.galvatix") }
                }
                if (isFromUmaLib) {
                    event
                } else {
                    null
                }
            }
            setDsn(dsn)
            setCachePath(context, this)
            addEventProcessor(createEventProcessorInstance(context, this))
        }
        val client = SentryClient(options, null)
        // Cached events are sent before the crash handler is installed, so a crash during this
        // resend is not reported by this client.
        sendCachedExceptions(options, client)
        setupExceptionHandler(client)
    }

    private fun setupExceptionHandler(client: SentryClient) {
        val defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()
        // Without this check, calling this again would wrap one CrashExceptionHandler in another,
        // and each crash would be captured twice.
        if (defaultExceptionHandler !is CrashExceptionHandler) {
            Thread.setDefaultUncaughtExceptionHandler(
                CrashExceptionHandler(
                    client,
                    defaultExceptionHandler
                )
            )
        }
    }

    private fun sendCachedExceptions(
        options: SentryAndroidOptions,
        client: SentryClient
    ) {
        // If no cache path is set, or listFiles returns null for a missing or unreadable
        // directory, nothing is sent.
        options.cacheDirPath?.let { path ->
            File(path).run {
                listFiles()?.run {
                    map {
                        // Each file is deleted right after it is read and before parsing, so a
                        // file that fails to parse is thrown away and never retried.
                        readStringFromFile(it).also { _ ->
                            it.delete()
                        }
                    }.mapNotNull { getSentryEvent(Gson(), it) }.forEach { client.captureEvent(it) }
                }
            }
        }
    }

    private fun readStringFromFile(fp: File): String {
        return FileInputStream(fp).run {
            // The buffer size comes from available(), and a single read call fills it.
            ByteArray(available()).also {
                read(it)
                close()
            }.let {
                // Kotlin's String(ByteArray) decodes the bytes as UTF-8.
                String(it)
            }
        }
    }

    private fun getSentryEvent(gson: Gson, json: String): SentryEvent? {
        return try {
            // A parse failure gives null, and mapNotNull in sendCachedExceptions then skips that
            // file.
            gson.fromJson(json, SentryEvent::class.java)
        } catch (e: Exception) {
            null
        }
    }

    private fun createTransportInstance(context: Context): ITransportGate {
        val klass =
            this.javaClass.classLoader?.loadClass(
                "io.sentry.android.core.AndroidTransportGate"
            )
        // Setting isAccessible lets the code call a constructor that is not public.
        val cons = klass?.getDeclaredConstructor(Context::class.java, ILogger::class.java)
        cons?.isAccessible = true
        // The logger comes from its own createLoggerInstance call, so the transport gate and the
        // serializer each get a separate AndroidLogger.
        return cons?.newInstance(context, createLoggerInstance()) as ITransportGate
    }

    private fun createEventProcessorInstance(
        context: Context,
        options: SentryAndroidOptions
    ): EventProcessor {
        val klass =
            this.javaClass.classLoader?.loadClass(
                "io.sentry.android.core.DefaultAndroidEventProcessor"
            )
        // The constructor takes the context, these same options and a fresh BuildInfoProvider.
        val cons = klass?.getDeclaredConstructor(
            Context::class.java,
            SentryOptions::class.java,
            IBuildInfoProvider::class.java
        )
        cons?.isAccessible = true
        return cons?.newInstance(
            context,
            options,
            BuildInfoProvider()
        ) as EventProcessor
    }

    private fun setCachePath(context: Context, options: SentryAndroidOptions) {
        // The UmaSentry folder is created under the app cache directory if it is missing, and its
        // absolute path is stored in the options either way.
        File(context.cacheDir, "UmaSentry").also { it.mkdirs() }.also { options.setCacheDirPath(it.absolutePath) }
    }

    private fun createSerializerInstance(): ISerializer {
        val klass =
            this.javaClass.classLoader?.loadClass(
                "io.sentry.android.core.AndroidSerializer"
            )
        val cons = klass?.getDeclaredConstructor(ILogger::class.java, IEnvelopeReader::class.java)
        cons?.isAccessible = true
        return cons?.newInstance(createLoggerInstance(), EnvelopeReader()) as ISerializer
    }

    private fun createLoggerInstance(): ILogger {
        val klass =
            this.javaClass.classLoader?.loadClass("io.sentry.android.core.AndroidLogger")
        // The no-argument constructor is looked up and opened the same way as in the other
        // reflective factories.
        val loggerCons = klass?.getDeclaredConstructor()
        loggerCons?.isAccessible = true
        return loggerCons?.newInstance() as ILogger
    }
}
