package com.brivaren.scanner.sync

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.brivaren.scanner.remote.Api
import java.util.concurrent.TimeUnit

/** Periodic + one-off background sync; pulls notifications on its cycle too. */
class BackgroundWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result {
        val ctx = applicationContext
        // Notifications are pulled on every run, before and regardless of the sign-in check, so
        // they arrive even without Drive backup.
        Notifier.pull(ctx)                       // in-app notifications
        if (SyncManager.isSignedIn(ctx)) {
            val feat = Api.cachedConfig(ctx)?.features
            // Only auto-sync if the server allows it (or we have no cached config yet)
            if (feat == null || feat.driveSync) SyncManager.sync(ctx)
        }
        return Result.success()
    }

    companion object {
        // Every 15 min on a connected network.
        fun schedule(ctx: Context) {
            // Fifteen minutes is the shortest interval WorkManager accepts for periodic work.
            val req = PeriodicWorkRequestBuilder<BackgroundWorker>(15, TimeUnit.MINUTES)
                .setConstraints(net).build()
            WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                "bg", ExistingPeriodicWorkPolicy.KEEP, req)
        }

        /** Debounced one-shot sync, 20 s after the latest call. */
        fun syncSoon(ctx: Context) {
            if (!SyncManager.isSignedIn(ctx)) return
            // The same worker runs here, so a one-shot run also pulls notifications.
            val req = OneTimeWorkRequestBuilder<BackgroundWorker>()
                .setConstraints(net).setInitialDelay(20, TimeUnit.SECONDS).build()
            WorkManager.getInstance(ctx).enqueueUniqueWork(
                "sync_soon", ExistingWorkPolicy.REPLACE, req)
        }

        /**
         * Shared by both requests; work waits until some network is connected.
         */
        private val net: Constraints =
            Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
    }
}
