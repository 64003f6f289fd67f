/*
 * Fetches a JSON object from a URL with a DGAdJsonObjectRequest on DGAdNetwork's queue, and caches
 * the body in a file whose name comes from the URL's MD5. The ETag is kept in SharedPreferences
 * "DGAdJson" and sent on the next request. When nothing is in memory, async first loads the disk
 * cache, then the listener's asset data. It sends no new request while the data is fresh or a
 * request is pending. The listener is held weakly, and each callback is skipped once it is gone.
 */
package com.melteno.googlead.common.fundation.json

import android.content.Context

import com.android.volley.AuthFailureError
import com.android.volley.Request
import com.android.volley.Response

import java.lang.ref.WeakReference
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.io.UnsupportedEncodingException

import org.json.JSONException
import org.json.JSONObject

@Deprecated("不能删, 历史遗留问题, 外部有一个打点的请求在用")
class DGAdJson(
    context: Context,
    url: String,
    version: Int,
    listener: Listener?
) {

    /**
     * Set to false only when the request fails with AuthFailureError.
     */
    var isValid: Boolean
        private set
    val uRL: String
        get() = mURL
    /**
     * Stays 0 until a success or an ETag match, so isDirty stays true until then.
     */
    private var mUpdateTime: Long = 0
    /**
     * An absolute time in milliseconds; 0 means the data never expires.
     */
    private var mExpireTime: Long = 0
    private var mJsonObject: JSONObject? = null
    private var mReq: DGAdJsonObjectRequest? = null
    private val mContext: Context
    private val mURL: String
    private val mCacheFile: String
    private var mListener: WeakReference<Listener>? = null

    init {
        // Only the application context is kept.
        val context = context.applicationContext

        isValid = true
        mContext = context
        mURL = url
        // For example, version 3 gives the 32 hex MD5 digits followed by "3"; a version of 0 or
        // less gives the digits alone.
        mCacheFile = if (version > 0) {
            String.format("%s%d", md5(url), version)
        } else {
            md5(url).toString()
        }

        mListener = WeakReference(listener)
    }

    fun isDirty(): Boolean {
        // Never updated gives dirty. Updated with expire 0 gives clean for good. Updated with an
        // expire time now past gives dirty again.
        return mUpdateTime <= 0 || mExpireTime > 0 && mExpireTime <= System.currentTimeMillis()
    }

    fun getJsonObject(): JSONObject? {
        return mJsonObject
    }

    fun setExpireTime(expireTime: Long) {
        mExpireTime = expireTime
    }

    fun async(context: Context) {
        // Returns when the data is fresh, or when a request is still pending.
        if (!isDirty()) {
            return
        } else if (mReq != null) {
            return
        }

        if (mJsonObject == null) {
            val path = DGAdFileHelper.getFilePath(mContext, mCacheFile)
            if (DGAdFileHelper.isFileExists(path)) {
                val data = DGAdFileHelper.readFile(path)
                // Data of two characters or fewer, such as "{}", is ignored.
                if (data != null && data.length > 2) {
                    try {
                        mJsonObject = JSONObject(data)

                        if (mListener?.get() != null) {
                            // Only disk data triggers onCacheData; asset data does not.
                            mListener?.get()?.onCacheData(this)
                        }
                    } catch (ex: JSONException) {
                    }

                }
            }

            // read asset data
            if (mJsonObject == null) {
                if (mListener?.get() != null) {
                    var data = mListener?.get()?.getAssetsData(this, context)
                    if (data != null && data.length > 2) {
                        try {
                            mJsonObject = JSONObject(data)
                        } catch (ex: JSONException) {
                        }
                    }
                }
            }
        }

        val path = DGAdFileHelper.getFilePath(mContext, mCacheFile)
        val keyEtag = String.format("ETAG_%s", mCacheFile)


        // build request
        mReq = DGAdJsonObjectRequest(Request.Method.GET, mURL, null, Response.Listener<JSONObject?> { response ->
            val etag: String? = mReq?.responseEtag
            // mReq is cleared before the callbacks, so a listener can call async again. The ETag
            // is read just before.
            mReq = null

            // An "err" reply is not cached and leaves mUpdateTime unchanged, so the data stays
            // dirty.
            if (response?.has("err") == true) {
                if (mListener?.get() != null) {
                    mListener?.get()?.onJsonResponse(this@DGAdJson, response.optString("err"))
                }

                return@Listener
            }

            try {
                val content = response.toString()
                if (content.length > 2) {
                    mJsonObject = JSONObject(content)

                    mUpdateTime = System.currentTimeMillis()

                    // write the string to file
                    if (DGAdFileHelper.writeFile(path, response.toString())) {
                        // save etag
                        if (etag != null) {
                            val prefs = mContext.getSharedPreferences("DGAdJson", Context.MODE_PRIVATE)
                            val modifier = prefs?.edit()
                            modifier?.putString(keyEtag, etag)?.apply()
                        }
                    }
                }

                if (mListener?.get() != null) {
                    mListener?.get()?.onJsonResponse(this@DGAdJson, null)
                }
            } catch (e: JSONException) {
                if (mListener?.get() != null) {
                    mListener?.get()?.onJsonResponse(this@DGAdJson, e.message)
                }
            }

        }, Response.ErrorListener { error ->

            var reason: String? = error.message

            if (error is AuthFailureError) {
                reason = "s3 file no found"
                isValid = false
            }

            // When isEtagMatch is true, the cached content counts as current: the update time is
            // refreshed and the listener gets a null error.
            val notModified = mReq?.isEtagMatch() == true
            if (notModified) {
                mUpdateTime = System.currentTimeMillis()
            }

            mReq = null

            if (mListener?.get() != null) {
                if (notModified) {
                    mListener?.get()?.onJsonResponse(this@DGAdJson, null)
                } else {
                    mListener?.get()?.onJsonResponse(this@DGAdJson, reason ?: "unknown error")
                }
            }
        })
        mReq?.setShouldCache(false)

        // check whether local file exists
        if (DGAdFileHelper.isFileExists(path)) {
            val prefs = mContext.getSharedPreferences("DGAdJson", Context.MODE_PRIVATE)
            var etag: String? = null
            etag = prefs?.getString(keyEtag, null)
            mReq?.requestEtag = etag
        }

        // add request to queue
        DGAdNetwork.getInstance(mContext)?.addToRequestQueue(mReq)
    }

    private fun md5(str: String?): String? {
        if (str != null) {
            return digest(str, "MD5")
        }

        return null
    }

    private fun digest(message: String, algorithm: String): String? {
        try {
            // Create message digest and hex-encode it
            val sha = MessageDigest
                .getInstance(algorithm)
            val buffer = message.toByteArray(charset("UTF-8"))
            val digest = sha.digest(buffer)

            val strBuf = StringBuffer()
            for (aDigest in digest)
                // OR with 0x100 always gives three hex digits, and substring drops the leading 1;
                // byte 0x0a gives "10a", then "0a".
                strBuf.append(Integer.toHexString(0x00000100 or (aDigest.toInt() and 0xff)).substring(1, 3))
            return strBuf.toString()
        } catch (e: NoSuchAlgorithmException) {
            return null
        } catch (e: UnsupportedEncodingException) {
            return null
        }

    }

    /**
     * onCacheData follows a load from disk. getAssetsData supplies fallback JSON text.
     * onJsonResponse reports each request's end, with null for success.
     */
    interface Listener {
        fun onJsonResponse(json: DGAdJson, error: String?)
        fun onCacheData(json: DGAdJson)
        fun getAssetsData(json: DGAdJson, context: Context): String?
    }
}
