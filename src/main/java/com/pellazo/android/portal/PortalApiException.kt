package com.pellazo.android.portal

import org.json.JSONObject

/** An error answer from the panel: its error code, message and optional details; the HTTP status a caller passes is not kept. */
class PortalApiException(
    val errorType: String,
    message: String,
    val details: JSONObject? = null,
    @Suppress("UNUSED_PARAMETER") httpCode: Int? = null,
) : Exception(message)
