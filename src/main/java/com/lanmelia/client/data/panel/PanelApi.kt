/*
 * Describes the panel's remote calls as Retrofit suspend functions, so callers run them in a
 * coroutine and get the decoded body or an exception. Defaults let callers omit fixed query values
 * such as device type and the online flag.
 */
package com.lanmelia.client.data.panel

import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Panel endpoints, all served by ApiIPTV.php and selected by the `tag` query.
 */
interface PanelApi {

    /**
     * Overriding tag sends a different panel request but still parses it as this type.
     */
    @GET("ApiIPTV.php")
    suspend fun connv2(
        @Query("tag") tag: String = "connv2",
        @Query("appid") appId: String,
        @Query("version") version: String,
        @Query("device_type") deviceType: String = "Android",
        @Query("p") pkg: String,
        @Query("an") an: String,
        @Query("customerid") customerId: String,
        @Query("userid") userId: String,
        @Query("online") online: String = "1",
        @Query("did") did: String,
    ): PanelConnResponse

    @GET("ApiIPTV.php")
    suspend fun license(
        @Query("tag") tag: String = "licV4",
        @Query("l") l: String,
        @Query("an") an: String,
        @Query("el") el: String,
        @Query("ea") ea: String,
        @Query("eb") eb: String,
    ): LicenseResponse

    /**
     * Takes the same customer and user identifiers that connv2 sends.
     */
    @GET("ApiIPTV.php")
    suspend fun ovpn(
        @Query("tag") tag: String = "ovpn",
        @Query("an") an: String,
        @Query("customerid") customerId: String,
        @Query("userid") userId: String,
    ): OvpnResponse
}
