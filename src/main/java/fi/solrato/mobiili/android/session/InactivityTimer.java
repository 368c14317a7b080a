/*
 * Logs the user out once fifteen minutes pass without a reset, using a wake-up alarm that
 * broadcasts to a receiver registered in the constructor. Each timer draws a random id and puts it
 * in the broadcast, and the receiver logs out only when the id matches, so broadcasts carrying
 * another id are ignored. reset cancels any pending alarm and schedules a new one, and
 * Session.logout calls cancel. Without an AlarmManager, no receiver is registered and every method
 * does nothing.
 */
package fi.solrato.mobiili.android.session;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;

import fi.solrato.mobiili.android.main.PoTeApp;

import java.security.SecureRandom;

public class InactivityTimer {

    private final AlarmManager alarmManager;
    /**
     * Stays null when no alarm manager exists.
     */
    private Long sessionId;
    private PendingIntent pendingIntent;

    public InactivityTimer() {
        Context context = PoTeApp.getAppContext();
        alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            sessionId = new SecureRandom().nextLong();
            Intent intent = new Intent("pt.it.intent");
            intent.putExtra("pt.it.sid", sessionId);

            // Request code 0 and the same intent give one PendingIntent, which both scheduling and
            // cancelling use.
            pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                    PendingIntent.FLAG_IMMUTABLE);
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context ctx, Intent inputIntent) {
                    // A broadcast without the extra yields -1, which matches only if the random id
                    // happens to be -1.
                    Long sid = inputIntent.getLongExtra("pt.it.sid", -1);
                    if (sessionId.compareTo(sid) == 0) {
                        Session session = PoTeApp.getSingleton(Session.class);
                        // Logs out with reason INACTIVITY.
                        session.logout(Session.LogoutReason.INACTIVITY);
                    }
                }
            };
            // From Android 13 on, a receiver of the app's own broadcasts is registered as not
            // exported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, new IntentFilter("pt.it.intent"), Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(receiver, new IntentFilter("pt.it.intent"));
            }
        }
    }

    private void schedule() {
        if (alarmManager != null) {
            // On Android 12 and later, an inexact alarm is set unless exact alarms are permitted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (alarmManager.canScheduleExactAlarms()) {
                    // 15 * 60 * 1000 = 900000 ms after the current elapsed time, which keeps
                    // counting during deep sleep. The wakeup type wakes the device to deliver the
                    // alarm.
                    alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            SystemClock.elapsedRealtime() + 15 * 60 * 1000,
                            pendingIntent);
                } else {
                    alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            SystemClock.elapsedRealtime() + 15 * 60 * 1000, pendingIntent);
                }
            } else {
                alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime() + 15 * 60 * 1000, pendingIntent);
            }
        }
    }

    void cancel() {
        if (alarmManager != null) {
            try {
                // Exceptions from cancelling are swallowed, so logout carries on.
                alarmManager.cancel(pendingIntent);
            }
            catch (RuntimeException ignore) { }
        }
    }

    public void reset() {
        // Cancelling first makes the new alarm count fifteen minutes from this call.
        cancel();
        schedule();
    }
}
