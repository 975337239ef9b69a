package io.parking.core.data.quote

import androidx.lifecycle.LiveData
import io.parking.core.data.api.ApiResponse
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/** The quotes endpoints: a new quote, one quote, and a validation code added to a quote. */
interface QuoteService {
    @POST("quotes")
    fun requestQuote(@Body body: QuoteRequest): LiveData<ApiResponse<Quote>>

    @GET("quotes/{id}")
    fun getQuote(@Path("id") id: Long): LiveData<ApiResponse<Quote>>

    @POST("quotes/{id}/validation")
    fun addValidationCode(@Path("id") id: Long, @Body body: ValidationCodeBody): LiveData<ApiResponse<Quote>>

    /** Start time as ISO text, duration in minutes; sessionId asks for an extension of that session. */
    data class QuoteRequest(
        val start_time: String,
        val duration: Long,
        val zone_id: Long?,
        val vehicle_id: Long?,
        val space_id: Long?,
        val session_id: Long?
    )

    data class ValidationCodeBody(val validation_code: String)

    /** The errors a quote can be refused with: errorType is the key in the server's answer, errorString what the user is told. */
    enum class QuoteErrorType(val errorType: String, val errorString: String) {
        INVALID_SESSION("invalid_session", "This session can't be extended."),
        INVALID_VEHICLE("invalid_vehicle", "This vehicle can't park here."),
        BAD_REQUEST("bad_request", "This duration can't be bought here."),
        ZONE_CLOSED("zone_closed", "This zone is closed for parking now."),
        SESSION_NOT_FOUND("session_not_found", "The session was not found."),
        ZONE_NOT_VEHICLE_BASED("zone_not_vehicle_based", "This zone is not paid by plate."),
        VALIDATION_NOT_ENABLED("validation_not_enabled", "This zone takes no validation codes."),
        VALIDATION_CODE_REUSE("validation_code_reuse", "This validation code has been used."),
        NOT_FOUND("not_found", "The zone was not found."),
        INVALID_VALIDATION_CODE("invalid_validation_code", "This validation code is not valid."),
        USER_VALIDATION_CODE_REUSE("user_validation_code_reuse", "You have already used this validation code."),
        ARGUMENT_MISSING("argument_missing", "Something is missing from the request."),
        REQUEST_TIMED_OUT("request_timed_out", "The request timed out. Try again.")
    }
}
