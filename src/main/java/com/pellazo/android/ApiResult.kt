package com.pellazo.android

import com.pellazo.android.portal.PortalApiClient
import kotlinx.coroutines.CancellationException

/** The outcome of a panel call that the screen handles without a try: any failure of the call is a [Failure]. */
sealed class ApiResult<out T> {
    data class Success<T>(val data: T) : ApiResult<T>()
    data class Failure(val error: Exception) : ApiResult<Nothing>()
}

/** The emergency top-up a service is offered: [smallMb] is its volume in MB. */
data class EmergencyCharge(val available: Boolean, val reason: String?, val smallMb: Int, val smallDays: Int)

/** What a claimed top-up added. */
data class EmergencyClaim(val message: String, val addedMb: Int)

private suspend fun <T> apiResult(call: suspend () -> T): ApiResult<T> =
    try { ApiResult.Success(call()) } catch (e: CancellationException) { throw e } catch (e: Exception) { ApiResult.Failure(e) }

/** [PortalApiClient.getEmergencyPreview] read into an [EmergencyCharge]. */
suspend fun PortalApiClient.getEmergencyCharge(serviceId: String): ApiResult<EmergencyCharge> = apiResult {
    val json = getEmergencyPreview(serviceId)
    val small = json.optJSONObject("small")
    EmergencyCharge(json.optBoolean("available"), json.optString("reason", "").ifEmpty { null },
        small?.optInt("mb") ?: 0, small?.optInt("days") ?: 0)
}

/** [PortalApiClient.claimEmergency] read into an [EmergencyClaim]. */
suspend fun PortalApiClient.claimEmergencyCharge(serviceId: String): ApiResult<EmergencyClaim> = apiResult {
    val json = claimEmergency(serviceId)
    EmergencyClaim(json.optString("message"), json.optInt("addedMb"))
}
