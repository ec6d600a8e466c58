package app.auth

import android.os.SystemClock
import app.response.ErrorCategory
import app.response.VaultError
import com.velmeria.vault.android.ims.core.error.APIError
import com.velmeria.vault.android.ims.core.model.Vault
import kotlinx.coroutines.delay
import network.response.BaseResponse
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min

/**
 * Throttles API calls per vault based on the X-VaultAPI-BurstLimitRemaining header
 * and the 104001 (API limit exceeded) error.
 */
object ApiRateLimiter {
  // Represents all API states for vaults.
  // ...consists of a key value pair: ((vault url), (elapsed realtime (ms), throttle duration (s)))
  private val rateLimitStates: LinkedHashMap<String, Pair<Long, Long>> = linkedMapOf()

  /**
   * Bursts remaining below this value start or extend the per-vault throttle; values at or above
   * it clear the state.
   */
  private const val burstThreshold : Double = 600.0
  private const val maxBackoffSeconds : Long = 300

  /**
   * Elapsed realtime is monotonic, so wall-clock changes do not shorten or stretch a wait.
   */
  private var clockSource : () -> Long = { SystemClock.elapsedRealtime() }

  /**
   * How long to sleep for before firing off a request.
   *
   * Returns a vault error if the throttle duration has reached the maximum backoff.
  */
  suspend fun awaitRateLimit(vault:Vault) : VaultError? {
    val (vaultThrottleDuration, sleepTime) = computeBackoff(vault)
    if (sleepTime > 0) {
      // Only a maxed-out duration with time still left fails fast; a 104001 response always stores
      // the maximum.
      if (vaultThrottleDuration >= maxBackoffSeconds) {
        return VaultError(
          APIError(104001),
          ErrorCategory.ErrorContextHolder.api()
        )
      }

      println("Warning! All APIs are being delayed because of API rate limit restrictions. sleepTime:$sleepTime")
      delay(sleepTime)
    }

    return null
  }

  /**
  * Returns what the timeout value is for the vault:
  *  - vaultThrottleDuration: Seconds
  *  - sleepTime: Milliseconds
  */
  fun computeBackoff(vault : Vault) : Pair<Long, Long>{
    // A vault with no stored state gives (0, 0), so it never sleeps.
    val vaultPair = rateLimitStates[vault.url] ?: Pair(0L,0L)
    val (vaultApiRateLimitAt, vaultThrottleDuration) = vaultPair

    // Milliseconds until the vault may be called again, 0 if not rate limited.
    // Wait a random time ( * vaultThrottleDuration).
    val sleepTime = max(
      (vaultApiRateLimitAt + TimeUnit.SECONDS.toMillis((vaultThrottleDuration * Math.random()).toLong())) - clockSource.invoke(),
      0L
    )

    // Example: throttle 10 s, random 0.5, recorded 2000 ms ago gives 5000 - 2000 = 3000 ms.
    return Pair(vaultThrottleDuration, sleepTime)
  }

  /**
   * Update API backoff states based on current response.
  */
  fun updateFromResult(result: BaseResponse, vault: Vault)  {
    // A missing header becomes Double.MAX_VALUE, which falls through to the reset branch.
    val burstRemaining = result.headers?.get("X-VaultAPI-BurstLimitRemaining")?.toDouble() ?: Double.MAX_VALUE

    val error = result.getError()
    val now = clockSource.invoke()
    if (error != null &&
      error.domain == ErrorCategory.ErrorContextHolder.api() &&
      error.errorType.id == 104001) {
      rateLimitStates[vault.url] = Pair(now, maxBackoffSeconds)
      println("Warning! API Limit exceeded. All API calls will fail for $maxBackoffSeconds seconds.")
    }
    else if (burstRemaining < burstThreshold) {
      val (apiRateLimitAt, vaultThrottleDuration) = (rateLimitStates[vault.url] ?: Pair(0L, 0L))
      // timeout for rate limit.
      val rateLimitDelayTimestamp = apiRateLimitAt + TimeUnit.SECONDS.toMillis(vaultThrottleDuration)
      if (rateLimitDelayTimestamp < now) {
        // double the throttle duration, starting at 5 seconds.
        val nextWaitIncrement = if (vaultThrottleDuration > 0) vaultThrottleDuration * 2 else 5L
        println("Warning! Approaching API Limit! Burst Limit Remaining: $burstRemaining   Next API call may be delayed!")
        rateLimitStates[vault.url] = Pair(   now,   min(nextWaitIncrement, maxBackoffSeconds)    )
        println("UPDATED API LIMIT TO ${rateLimitStates[vault.url]?.second}")
      }
      else {
        print("APi is already waiting for backoff")
      }
    }
    else {
      // Any healthy response clears the throttle for this vault.
      rateLimitStates[vault.url] = Pair(0L, 0L)
    }

  }


}
