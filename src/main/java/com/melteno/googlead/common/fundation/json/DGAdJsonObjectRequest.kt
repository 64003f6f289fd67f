/*
 * A Volley JSON object request that sends a stored ETag as If-None-Match and records the ETag the
 * server sends back. Callers set requestEtag before queuing. parseNetworkResponse fills
 * responseEtag. isEtagMatch then compares the two, once either callback has run.
 */
package com.melteno.googlead.common.fundation.json

import com.android.volley.Header
import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest

import org.json.JSONObject

/**
 * 自定义jsonObject网络请求，加入Etag处理
 */
class DGAdJsonObjectRequest(method: Int, url: String, jsonRequest: JSONObject?,
                         listener: Response.Listener<JSONObject?>,
                         errorListener: Response.ErrorListener)
: JsonObjectRequest(method, url, jsonRequest, listener, errorListener){
    /**
     * 使用该字段向服务器请求无变化数据（资源未改变时走服务器自身的缓存）
     */
    var requestEtag: String? = null

    /**
     * 接收本次请求返回的Etag
     */
    var responseEtag: String? = null
        private set


    /**
     * Builds a fresh map without calling super, so the only custom header is If-None-Match, and it
     * is added only when requestEtag is neither null nor empty.
     */
    override fun getHeaders(): MutableMap<String, String>? {
        // 获取自定义头
        val params: MutableMap<String, String> = HashMap()
        // 将保存的etag传递给请求头 If-None-Match
        val etag = requestEtag
        if (!etag.isNullOrEmpty()) {
            params["If-None-Match"] = etag
        }

        return params
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<JSONObject> {
        // 处理response取得服务器端etag
        // android.response.headers: ETag:"3866-1654-52df5c5c62740"
        val headers = response.allHeaders?.toList() ?: listOf()
        // This is captured before super parses the body, so responseEtag is set even when parsing
        // then fails and the error listener runs.
        responseEtag = queryHeaderField(headers, "ETag")
        return super.parseNetworkResponse(response)
    }

    private fun queryHeaderField(allHeaders : List<Header>, field: String) : String?{
        if (allHeaders.isNotEmpty()) {
            for (header in allHeaders) {
                // Header names are compared ignoring case, so "etag" also matches. The first match
                // wins, and null means the header is absent.
                if (header.name.equals(field, true)){
                    return header.value
                }
            }
        }
        return null
    }

    fun isEtagMatch() : Boolean {
        val etagResponse = this.responseEtag
        val etagRequest = this.requestEtag
        // This is true only when both tags exist and are equal, for example when the server echoes
        // the tag that was sent. Two nulls give false.
        return etagResponse!=null && etagRequest!=null && etagRequest == etagResponse
    }

}
