/*
 * Tracks a 180-second cooldown measured from the code-request date saved in AuthPreferences. It
 * reports whether the cooldown is active and how much time remains as mm:ss. It also declares the
 * unchecked exceptions the auth flow uses to signal a blocked request and an expired session.
 */
package ru.zenrenix.taxophone.provider.auth.internal;

import io.reactivex.Single;

import java.util.Date;
import java.util.Locale;

import ru.zenrenix.taxophone.provider.auth.internal.storage.AuthPreferences;

public class ResendTimer {

    private static final long RESEND_TIME_SECONDS = 180;

    private Long getElapsedSeconds() {
        Date last = AuthPreferences.getCodeRequestDate();
        // With no saved date there is no cooldown, and both callers treat null as inactive.
        if (last == null) {
            return null;
        }
        Date now = new Date();
        long diff = now.getTime() - last.getTime();
        // Integer division drops the milliseconds, so 2,999 ms counts as 2 seconds.
        return diff / 1000;
    }

    public Single<Boolean> isCoolingDown() {
        Long seconds = getElapsedSeconds();
        // A negative elapsed time, meaning the saved date is later than now, counts as not cooling
        // down.
        return Single.just(seconds != null && seconds >= 0 && getElapsedSeconds() < RESEND_TIME_SECONDS);
    }

    public String getRemainingText() {
        Long seconds = getElapsedSeconds();
        if (seconds == null) {
            return "";
        }

        // For example, 45 seconds elapsed leaves 135 seconds, which gives 2 minutes and 15
        // seconds, shown as "02:15".
        long minutes = (RESEND_TIME_SECONDS - seconds) / 60;
        long remainder = (RESEND_TIME_SECONDS - seconds) % 60;
        return String.format(Locale.US, "%1$02d:%2$02d", minutes, remainder);
    }

    public void saveStartTime(String phone) {
        AuthPreferences.setCodeRequestDate(new Date(), phone);
    }

    // публичные кастомные исключения
    public static class BlockedException extends RuntimeException {
        static final long serialVersionUID = 1L;

    }

    public static class SessionExpiredException extends RuntimeException {
        static final long serialVersionUID = 1L;

    }
}
