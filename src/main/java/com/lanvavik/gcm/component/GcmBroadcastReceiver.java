package com.lanvavik.gcm.component;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.SparseArray;

/**
 * Receives GCM pushes and hands each to GatewayService under a partial wake lock, which the
 * service releases with completeWakefulIntent when it has handled the push.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {
    private static final String EXTRA_WAKE_LOCK_ID = "com.lanvavik.gcm.wakelockid";
    /**
     * 60 * 1000 = 60 000 ms, one minute.
     */
    private static final long WAKE_LOCK_TIMEOUT = 60 * 1000;
    private static final SparseArray<PowerManager.WakeLock> sWakeLocks =
            new SparseArray<PowerManager.WakeLock>();
    private static int sNextId = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        // A copy of the push keeps its action and extras, redirected to GatewayService in this
        // package.
        Intent service = new Intent(intent)
                .setComponent(new ComponentName(context.getPackageName(),
                        GatewayService.class.getName()));
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Partial: keeps the CPU running while the screen may stay off.
        PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "gcm:push");
        // One monitor guards both the id counter and the map, which completeWakefulIntent also
        // touches.
        synchronized (sWakeLocks) {
            // Ids start at 1 because completeWakefulIntent reads 0 as "no lock".
            int id = sNextId++;
            service.putExtra(EXTRA_WAKE_LOCK_ID, id);
            // The timeout frees the lock should the service never be started
            lock.acquire(WAKE_LOCK_TIMEOUT);
            // Stored before startService, so the service always finds its lock by id.
            sWakeLocks.put(id, lock);
        }
        context.startService(service);
    }

    /**
     * Releases the wake lock taken for this push; false when the intent carries none.
     */
    public static boolean completeWakefulIntent(Intent intent) {
        int id = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
        if (id == 0) {
            return false;
        }
        synchronized (sWakeLocks) {
            PowerManager.WakeLock lock = sWakeLocks.get(id);
            if (lock == null) {
                return false;
            }
            // A lock whose timeout already ran out is no longer held, and releasing it would
            // throw.
            if (lock.isHeld()) {
                lock.release();
            }
            sWakeLocks.remove(id);
            return true;
        }
    }
}
