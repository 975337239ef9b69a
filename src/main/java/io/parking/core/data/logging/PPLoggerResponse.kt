/*
 * Holds the status and message fields read from the logging endpoint's JSON reply.
 */
package io.parking.core.data.logging

import com.google.gson.annotations.SerializedName

data class PPLoggerResponse (@SerializedName("status") val status : String, @SerializedName("message") val message : String)
