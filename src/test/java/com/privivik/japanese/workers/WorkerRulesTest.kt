/*
 * Shared helpers for the worker tests, plus tests of three workers. runWorker builds a worker
 * through WorkManager's default factory with hand-made WorkerParameters and calls doWork on the
 * test thread. newAccount registers a new user through AccountHelper's API and returns its id and
 * token. The tests use them to check three things: GetLocationWorker fills the country and city
 * preferences, and InitLoginWorker recognises a saved token and asks for logout on an unknown one.
 * VerifyPurchaseWorker clears a purchase the server rejects.
 */
package com.privivik.japanese.workers

import android.app.Application
import android.content.Context
import android.provider.Settings
import androidx.work.Data
import androidx.work.ForegroundUpdater
import androidx.work.ListenableWorker
import androidx.work.ProgressUpdater
import androidx.work.Worker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.SynchronousExecutor
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.privivik.japanese.utils.PreferencesHelper
import com.privivik.japanese.utils.account.AccountHelper
import java.util.UUID
import okhttp3.MediaType
import okhttp3.RequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * Builds a worker the way WorkManager does (the default WorkerFactory and its parameters) and runs
 * its doWork on the test thread.
 */
internal fun runWorker(cls: Class<out Worker>, input: Data = Data.EMPTY): ListenableWorker.Result {
    val context: Context = RuntimeEnvironment.getApplication()
    // Both the background executor and the task executor wrap this synchronous executor, so
    // anything posted to them runs on the test thread.
    val executor = SynchronousExecutor()
    // Progress and foreground updates are accepted and completed at once with null, so calls to
    // setProgress or setForeground in a worker do not block.
    val done = ProgressUpdater { _, _, _ -> SettableFuture.create<Void>().apply { set(null) } }
    val foreground = ForegroundUpdater { _, _, _ -> SettableFuture.create<Void>().apply { set(null) } }
    // The run attempt count is 1 and the worker has no tags.
    val params = WorkerParameters(
        UUID.randomUUID(), input, emptyList(), WorkerParameters.RuntimeExtras(), 1, executor,
        WorkManagerTaskExecutor(executor), WorkerFactory.getDefaultWorkerFactory(), done, foreground
    )
    // createWorkerWithDefaultFallback builds the class by name through its (Context,
    // WorkerParameters) constructor.
    val worker = WorkerFactory.getDefaultWorkerFactory()
        .createWorkerWithDefaultFallback(context, cls.name, params) as Worker
    return worker.doWork()
}

/**
 * A new account on the stand-in server: (userId, token).
 */
internal fun newAccount(): Pair<Int, String> {
    val body = RequestBody.create(
        MediaType.parse("application/json; charset=utf-8"),
        """{"email":"user${System.nanoTime()}@example.com","password":"secret1","introEmail":""}"""
    )
    // blockingFirst waits for the registration response; a missing result, userId or tokenId
    // throws here.
    val result = AccountHelper.privivikApi.register(body).blockingFirst().result!!
    return result.userId!! to result.tokenId!!
}

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WorkerRulesTest {
    private val prefs get() = PreferencesHelper(RuntimeEnvironment.getApplication())

    @Test
    fun locationOfTheDeviceBecomesTheCountryAndCityPreferences() {
        assertEquals(ListenableWorker.Result.success(), runWorker(GetLocationWorker::class.java))
        // the stand-in places loopback callers in Hanoi, VN
        assertEquals("VN", prefs.countryPremium)
        assertEquals("Hanoi", prefs.cityPremium)
    }

    @Test
    fun initLoginRefreshesASavedSessionAndAsksForLogoutOfAnUnknownOne() {
        val (userId, token) = newAccount()
        prefs.minderToken = token
        val ok = runWorker(InitLoginWorker::class.java, Data.Builder().putString(InitLoginWorker.ARGUMENT_TOKEN, token).build())
        assertTrue(ok is ListenableWorker.Result.Success)
        assertEquals(userId, ok.outputData.getInt(InitLoginWorker.ARGUMENT_USER_ID, -1))
        assertEquals(false, ok.outputData.getBoolean(InitLoginWorker.ARGUMENT_IS_PREMIUM, true))
        assertTrue(prefs.getString(token, "").contains(token)) // the account is cached under the token

        prefs.minderToken = "no-such-token"
        val gone = runWorker(InitLoginWorker::class.java, Data.Builder().putString(InitLoginWorker.ARGUMENT_TOKEN, "no-such-token").build())
        assertTrue(gone is ListenableWorker.Result.Failure)
        assertEquals(true, gone.outputData.getBoolean(InitLoginWorker.ARGUMENT_IS_LOGOUT, false))
    }

    @Test
    fun aReceiptTheServerDoesNotAcceptIsClearedAndGivesNoPremium() {
        val (_, token) = newAccount()
        // A stored purchase and signature give the worker a receipt to send. The server rejects
        // it, and the worker reports error code -2 and empties both preferences.
        prefs.purchases = """{"orderId":"GPA.1","productId":"premium"}"""
        prefs.signaturePurchase = "sig"
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        val result = runWorker(VerifyPurchaseWorker::class.java, Data.Builder().putString(VerifyPurchaseWorker.ARGUMENT_TOKEN_ID, token).build())
        assertTrue(result is ListenableWorker.Result.Failure)
        assertEquals(-2, result.outputData.getInt(VerifyPurchaseWorker.ARGUMENT_ERROR_CODE, 0))
        assertEquals("", prefs.purchases)
        assertEquals("", prefs.signaturePurchase)
    }
}
