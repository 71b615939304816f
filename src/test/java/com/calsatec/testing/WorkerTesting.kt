package com.calsatec.testing

import androidx.work.Configuration
import androidx.work.Data
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers

/**
 * Parameters for running a worker's doWork() here, as WorkManager would once the work's network
 * constraint holds (never under Robolectric); progress and foreground updates are accepted.
 */
fun workerParametersOf(input: Data): WorkerParameters = WorkerParameters(
    UUID.randomUUID(), input, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0,
    Executors.newSingleThreadExecutor(), Dispatchers.IO, WorkManagerTaskExecutor(Executors.newSingleThreadExecutor()),
    Configuration.Builder().build().workerFactory,
    { _, _, _ -> SettableFuture.create<Void>().apply { set(null) } },
    { _, _, _ -> SettableFuture.create<Void>().apply { set(null) } },
)
