/*
 * Wraps an OkHttp client that has a disk cache, and fetches URLs under a chosen cache policy.
 * Every call ends in a synchronous execute on the shared httpClient. The two CacheControl
 * overloads go through request(url, cacheControl). That overload closes any non-2xx response and
 * throws an IOException. cacheRequest builds on it to try one policy and then fall back to a
 * second.
 */
package zalneren.media.utils

import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.slf4j.LoggerFactory

/**
 * Support class to support caching and defaults
 */
class HttpSupport(
    cacheDir: File = File(System.getenv("HOME"), ".nzrp"),
    cacheSizeBytes: Long = 10 * 1024 * 1024,
    val userAgent: String = "NZRP/1.0",
    val debug: Boolean = true
) {

    val cache: Cache by lazy {
        Cache(cacheDir, cacheSizeBytes)
    }
    
    
    /**
     * Building the client reads cache, so the lazy Cache is created as soon as an HttpSupport is
     * constructed.
     */
    val httpClient = OkHttpClient.Builder()
        .cache(cache).build()

    /** try the first cache control, falling back to the second one on failure */
    fun cacheRequest(
        url: String,
        cacheControlFirst: CacheControl,
        cacheControlSecond: CacheControl? = null
    ): Response =
        if (cacheControlSecond == null) request(url, cacheControlFirst)
        else {
            // Any exception from the first attempt, including the IOException raised for a non-2xx
            // status, leads to one retry with the second policy. A failure on the retry propagates
            // to the caller.
            try {
                request(url, cacheControlFirst)
            } catch (err: Exception) {
                log.error(err.message, err)
                request(url, cacheControlSecond)
            }
        }

    /**
     * Unlike the CacheControl overloads, this one returns the response even for an error status,
     * and the caller must close it.
     */
    fun request(url: String): Response {
        val request = Request.Builder()
            .url(url)
            .build()

        return httpClient.newCall(request).execute()

    }

    /**
     * The result accepts a cached response up to maxStale seconds past its expiry, so 3600 allows
     * one an hour stale.
     */
    fun request(url: String, maxStale: Int): Response {

        return request(
            url,
            CacheControl.Builder()
                .maxStale(maxStale, TimeUnit.SECONDS)
                .build()
        )
    }

    fun request(url: String, cacheControl: CacheControl): Response {

        val request = Request.Builder()
            .url(url)
            .cacheControl(cacheControl)
            .build()

        val response = httpClient.newCall(request).execute()
        // The failed response is closed here because the caller never receives it. A successful
        // one is returned open and must be closed by the caller.
        if (!response.isSuccessful) {
            response.close()
            throw IOException(response.message)

        }
        return response
    }

    companion object {
        val log = LoggerFactory.getLogger(HttpSupport::class.java)
    }

}
