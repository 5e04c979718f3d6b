/*
 * Routes app logging through one instance with a volatile on/off switch. The error methods all
 * reach logError, which writes and reports regardless of the switch. Message methods differ only
 * in Logcat priority and prefix and pass through write, which drops everything while the switch is
 * off. Network methods format OkHttp requests and Retrofit responses; the describe methods build
 * text for crews without logging it.
 */
package ru.zenrenix.taxophone.provider.errors;

import android.util.Log;

import java.io.IOException;
import java.util.List;

import okhttp3.Request;
import okio.Buffer;

import ru.zenrenix.taxophone.provider.analytics.trackers.metrica.AnalyticsEvents;
import ru.zenrenix.taxophone.provider.auth.internal.ResendTimer;
import ru.zenrenix.taxophone.provider.crew.model.Crew;
import ru.zenrenix.taxophone.provider.session.SyncManager;

/**
 * Writes to Logcat. Errors are always written and reported to analytics; messages, requests and
 * responses only after logging is switched on (the hidden switch in the menu header).
 */
public class ErrorLogger {
    private static final String TAG = "Taxophone";

    private static volatile ErrorLogger instance;

    /**
     * Volatile so a switch flipped on one thread is seen by loggers on others without locking.
     */
    private volatile boolean loggingEnabled;

    private ErrorLogger() {
    }

    public static ErrorLogger getInstance() {
        if (instance == null) {
            synchronized (ErrorLogger.class) {
                if (instance == null) {
                    instance = new ErrorLogger();
                }
            }
        }
        return instance;
    }

    public boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    public void setLoggingEnabled(boolean loggingEnabled) {
        this.loggingEnabled = loggingEnabled;
    }

    // errors

    public void log(Throwable throwable) {
        logError(throwable);
    }

    public void logException(Throwable throwable) {
        logError(throwable);
    }

    /** The sink of the app's Rx errors: a session the server dropped (code 117) also ends the session here. */
    public void logError(Throwable throwable) {
        // String.valueOf prints null for a null throwable instead of throwing.
        Log.e(TAG, String.valueOf(throwable), throwable);
        AnalyticsEvents.trackAppError(throwable);
        if (throwable instanceof ResendTimer.SessionExpiredException) {
            SyncManager.getInstance().onSessionExpired();
        }
    }

    // messages

    public void log(Class<?> source, String message) {
        write(Log.DEBUG, tag(source), message);
    }

    public void log(Class<?> source, String tag, String message) {
        // The Logcat tag is the source class's simple name; the tag argument only prefixes the
        // message, as in "Auth: sent".
        write(Log.DEBUG, tag(source), tag + ": " + message);
    }

    public void logWithTag(Class<?> source, String tag, String message) {
        log(source, tag, message);
    }

    public void logMessage(Class<?> source, String message) {
        // Written at WARN, unlike the DEBUG of log.
        write(Log.WARN, tag(source), message);
    }

    public void logDebug(Class<?> source, String message) {
        write(Log.DEBUG, tag(source), message);
    }

    public void logInfo(Class<?> source, String message) {
        write(Log.INFO, tag(source), message);
    }

    public void logEvent(Class<?> source, String message) {
        write(Log.INFO, tag(source), "event: " + message);
    }

    public void logState(Class<?> source, String state) {
        write(Log.INFO, tag(source), "state: " + state);
    }

    // network

    public void logRequest(Request request, String apiName) {
        // Checked first so a disabled logger does not copy request bodies.
        if (!loggingEnabled || request == null) return;
        StringBuilder text = new StringBuilder()
                .append("--> ").append(request.method()).append(' ').append(request.url()).append('\n')
                .append(request.headers());
        if (request.body() != null) {
            try {
                // The body is copied into a separate buffer and read as UTF-8; a write failure
                // leaves a note in the text instead of aborting the log.
                Buffer buffer = new Buffer();
                request.body().writeTo(buffer);
                text.append(buffer.readUtf8());
            } catch (IOException e) {
                text.append("(body not readable: ").append(e).append(')');
            }
        }
        write(Log.DEBUG, apiName, text.toString());
    }

    public void logResponse(retrofit2.Response<?> response, String apiName) {
        if (!loggingEnabled) return;
        if (response == null) {
            write(Log.DEBUG, apiName, "<-- no response");
            return;
        }
        // body() is the parsed object, appended through its toString, and is null for an error
        // response.
        write(Log.DEBUG, apiName, "<-- " + response.code() + ' ' + response.message() + ' '
                + response.raw().request().url() + '\n' + response.body());
    }

    // descriptions

    public String describeCrew(Crew crew) {
        return crew == null ? "null" : crew.toString();
    }

    public String describeCrews(List<Crew> crews) {
        if (crews == null) return "null";
        // Example: two crews give "2 [{a}{b}]" from each crew's toString; a null entry shows as
        // {null}.
        StringBuilder text = new StringBuilder().append(crews.size()).append(" [");
        for (Crew crew : crews) {
            text.append('{').append(describeCrew(crew)).append('}');
        }
        return text.append(']').toString();
    }

    private static String tag(Class<?> source) {
        // A null source falls back to the shared "Taxophone" tag.
        return source == null ? TAG : source.getSimpleName();
    }

    private void write(int priority, String tag, String message) {
        if (loggingEnabled) {
            // String.valueOf turns a null message into "null", which Log.println would otherwise
            // reject.
            Log.println(priority, tag, String.valueOf(message));
        }
    }
}
