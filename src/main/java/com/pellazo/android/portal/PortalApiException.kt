package com.pellazo.android.portal

import org.json.JSONObject

/** An error answer from the panel: its error code, message, optional details and HTTP status. */
class PortalApiException(
    val errorType: String,
    message: String,
    val details: JSONObject? = null,
    val httpCode: Int? = null,
) : Exception(message)
