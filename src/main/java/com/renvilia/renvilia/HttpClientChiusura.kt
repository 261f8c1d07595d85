/*
 * Derives a client from DettaglioOrdineActivity.httpClient with a 15 s connect timeout and a 10 s
 * read timeout.
 */
package com.renvilia.renvilia

import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

object HttpClientChiusura : () -> OkHttpClient {
    override fun invoke() = DettaglioOrdineActivity.httpClient.newBuilder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()
}
