package com.milavia.quimera.backend

import com.milavia.quimera.backend.models.MilaviaResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * The Milavia backend's endpoints. The path is relative to the base URL, e.g. "init/config".
 */
internal interface InterfaceAPIService {

    @GET("{path}")
    suspend fun config(
        @Header("sdk_v") sdkVersion: String,
        @Header("api_token") apiToken: String?,
        @Header("game_operation") gameOperation: String?,
        @Path("path", encoded = true) path: String
    ): Response<MilaviaResponse>

    /**
     * Sends an event with its params; the headers are the ones Token.getTokensForLog gives.
     */
    @POST("{path}")
    suspend fun event(
        @HeaderMap headers: Map<String, String>,
        @Path("path", encoded = true) path: String,
        @Body params: Map<String, String>
    ): Response<MilaviaResponse>
}
