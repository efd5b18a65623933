/*
 * Restarts background work after a device boot or an update of this app, using saved settings: it
 * reschedules the reminder when enabled, and starts the tracking foreground service when tracking
 * is on.
 */
package com.dallevex.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        String action = intent.getAction();
        if (!Intent.ACTION_BOOT_COMPLETED.equals(action)
                && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) return;
        SharedPreferences prefs = ctx.getSharedPreferences("vios-settings", Context.MODE_PRIVATE);
        if (prefs.getBoolean("reminder", false)) ReminderReceiver.schedule(ctx);
        // Tracking defaults to on when unset; below API 29 the permission check is skipped.
        if (prefs.getBoolean("tracking", true)
                && (Build.VERSION.SDK_INT < 29 || ctx.checkSelfPermission(
                        android.Manifest.permission.ACTIVITY_RECOGNITION)
                        == PackageManager.PERMISSION_GRANTED)) {
            // Any exception from the vault or the service start is swallowed, so the broadcast
            // finishes without starting tracking.
            try {
                // Tracking only restarts once a profile has been set up
                if (new Vault(ctx).snapshot().isNull("profile")) return;
                ctx.startForegroundService(new Intent(ctx, TrackingService.class));
            } catch (Exception ignored) {}
        }
    }
}
