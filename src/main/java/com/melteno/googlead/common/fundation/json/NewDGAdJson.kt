/*
 * Loads an encrypted ad configuration for a URL and country. It prefers a cached file, falls back
 * to bundled assets, and refreshes from the server with an ETag-aware POST. asyncRequestConfig
 * works only while the config is dirty and no request is outstanding. mReq marks a request as in
 * flight and is cleared in both Volley callbacks. Results reach the caller through
 * DGAdJsonListener.onSuccess. On failure, the locally loaded text, if there is any, is sent
 * instead. A good response is decrypted, parsed and written to the cache file, and its ETag is
 * saved to SharedPreferences.
 */
package com.melteno.googlead.common.fundation.json

import android.content.Context
import android.text.TextUtils

import com.android.volley.AuthFailureError
import com.android.volley.Request
import com.android.volley.Response
import com.melteno.googlead.common.model.DataTransferStation
import com.melteno.googlead.common.utils.DGAdCryptUtils
import com.melteno.googlead.common.utils.DGAdLog
import com.melteno.googlead.common.utils.fetchStringValue

import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.io.UnsupportedEncodingException

import org.json.JSONException
import org.json.JSONObject

class NewDGAdJson(context : Context) {

    companion object {
        private const val TAG = "NewDGAdJson"
    }

    private var mReq : DGAdJsonObjectRequest? = null
    private val mContext: Context = context.applicationContext
    private var mJsonObject : JSONObject? = null

    /**
     * This becomes false only on an AuthFailureError, and nothing here sets it back.
     */
    private var mIsValid: Boolean = true
    fun isValid() : Boolean {
        return mIsValid
    }

    init {
        DGAdLog.d("Version", "melteno_ad_common_version : 4.2.0")
    }

    private var dgAdJsonListener : DGAdJsonListener? = null

    fun setDgAdJsonListener(dgAdJsonListener: DGAdJsonListener) {
        this.dgAdJsonListener = dgAdJsonListener
    }


    private var mUpdateTime : Long = 0L
    private var mExpireTime : Long = 0L

    private fun isDirty() : Boolean {
        // Dirty until the first successful network update sets mUpdateTime. After that it is dirty
        // again only if mExpireTime is positive and has passed.
        return (mUpdateTime <= 0L) || ((mExpireTime > 0L) && (mExpireTime <= System.currentTimeMillis()))
    }


    fun asyncRequestConfig(context : Context, url : String, requestBody : JSONObject, defaultFilePath: String, allPath: String, country : String) {
        // A non-null mReq means a request is in flight, so a call made during it does nothing.
        if (isDirty() && mReq == null){
            // 首次下载配置，立马拉取配置
            val debugCountry = fetchStringValue("debug_country_config", "")
            // A non-empty debug_country_config value overrides the given country.
            var currentCountryConfig = if (TextUtils.isEmpty(debugCountry)) country else debugCountry
            // 生成缓存文件名
            val fileName = String.format("%s%s", md5(url), currentCountryConfig)
            // 先读取文件中的配置
            var config : String? = null
            // Local loading runs only while no object is held. On later calls config stays null,
            // so a failed refresh then has no local text to send.
            if (mJsonObject == null) {
                // 文件 获取
                val filePath = DGAdFileHelper.getFilePath(mContext, fileName)
                if (DGAdFileHelper.isFileExists(filePath) && !DataTransferStation.isOnlyUseLocalConfig) {
                    // Cached files hold text that was already decrypted, so unlike assets they are
                    // parsed directly.
                    config = DGAdFileHelper.readFile(filePath)
                    // The length > 2 check rejects empty or trivial text such as "{}". A parse
                    // error leaves mJsonObject null, so the asset defaults are tried next.
                    if (config != null && config.length > 2){
                        try {
                            mJsonObject = JSONObject(config)
                        }catch (e: JSONException) {
                            // ignore
                        }
                    }
                }
                // 如果文件不存在，使用本地默认配置
                if (mJsonObject == null) {
                    config = getAssetsData(defaultFilePath, context)
                    // The all-countries asset is tried only when the country asset is missing or
                    // too short. If the country asset exists but fails to parse, mJsonObject stays
                    // null.
                    if (config != null && config.length > 2) {
                        try {
                            mJsonObject = JSONObject(config)
                        }catch (e: JSONException) {
                            // ignore
                        }
                    } else {
                        DGAdLog.e(TAG, "当前国家不存在默认配置 $currentCountryConfig , 使用all")
                        config = getAssetsData(allPath, context)
                        if (config != null && config.length > 2){
                            try {
                                mJsonObject = JSONObject(config)
                            }catch (e: JSONException) {
                                // ignore
                            }
                        }
                    }
                }
            }
            // In local-only mode no request is made and mUpdateTime is not set. If loading failed,
            // the text "null" is sent.
            if (DataTransferStation.isOnlyUseLocalConfig) {
                dgAdJsonListener?.onSuccess("$mJsonObject")
                return
            }
            // 发起网络请求
            DGAdLog.d("DGAdJson", "请求链接:$url")
            DGAdLog.d("DGAdJson", "请求参数:$requestBody")
            // 缓存文件 获取
            val filePath = DGAdFileHelper.getFilePath(mContext, fileName)
            // This is the SharedPreferences key for this cache file's ETag.
            val etag = String.format("ETAG_%s", fileName)
            // 请求监听
            val responseListener = Response.Listener<JSONObject?> { t ->
                val etagResponse = mReq?.responseEtag
                // The ETag is read first because mReq is dropped here.
                mReq = null
                // A body with an "error" key counts as a failure, so the local text is sent
                // instead.
                if (t?.has("error") == true) {
                    DGAdLog.e("DGAdJson", "请求失败")
                    config?.let {
                        dgAdJsonListener?.onSuccess(it) // 发送默认数据
                    }
                    return@Listener
                }
                DGAdLog.e("DGAdJson", "请求成功")
                var newDecodeConfig: String? = ""
                // 判断下JsonObject内容是否有效，如果有效就要写入文件
                try {
                    val data: String = t.toString()
                    if (data.length > 2) {
                        // The payload is base64 text under "encrypted". It is decoded and
                        // AES-128-CBC decrypted, and the result must itself be JSON, or the catch
                        // sends the local text.
                        val json: String = JSONObject(data).optString("encrypted")
                        val decodeData: ByteArray = DGAdCryptUtils.aes128CBCDecrypt(DGAdCryptUtils.base64ToData(json))
                        newDecodeConfig = String(decodeData)
                        mJsonObject = JSONObject(newDecodeConfig!!)
                        mUpdateTime = System.currentTimeMillis()
                        // 写入缓存文件
                        if (DGAdFileHelper.writeFile(filePath, newDecodeConfig)) {
                            // 将Etag存起来
                            if (etagResponse!=null) {
                                // The ETag is saved only after the file write succeeds, so no tag
                                // is stored for content that was not written.
                                val sp = mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE)
                                val editor = sp?.edit()
                                editor?.putString(etag, etagResponse)?.apply()
                            }
                        }
                    }
                    // For a body of two characters or fewer, an empty string is sent and nothing
                    // is updated.
                    dgAdJsonListener?.onSuccess(newDecodeConfig!!)
                } catch (err: JSONException) {
                    err.printStackTrace()
                    config?.let {
                        dgAdJsonListener?.onSuccess(it) // 发送默认数据
                    }
                }
            }
            // 错误监听
            val errorListener = Response.ErrorListener { error ->
                DGAdLog.e("DGAdJson", error.toString())
                // An auth failure marks this instance invalid, which isValid reports.
                if (error is AuthFailureError) {
                    mIsValid = false
                }
                config?.let {
                    // 操作响应
                    dgAdJsonListener?.onSuccess(it) // 发送默认数据
                }
                // If the server's ETag equals the one sent, the content is treated as unchanged.
                // mUpdateTime is set so the config stops being dirty, and the local copy stays in
                // use.
                if (mReq?.isEtagMatch() == true) {
                    mUpdateTime = System.currentTimeMillis()
                }
                // mReq is cleared last so that isEtagMatch can still read the request.
                mReq = null
            }
            // 创建本次json请求对象
            mReq = DGAdJsonObjectRequest(Request.Method.POST, url, requestBody, responseListener, errorListener)
            // 制定请求不采取volley本身的softCache缓存机制，采取server端的Etag标记机制
            mReq!!.setShouldCache(false)

            // 如果本地文件存在，就有保存的etag，设置到request请求头中
            if (DGAdFileHelper.isFileExists(filePath)) {
                // The stored tag is sent only when the cache file exists, so an unchanged answer
                // always has cached content behind it.
                val sp = mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE)
                val etagStr = sp?.getString(etag,null)
                mReq!!.requestEtag = etagStr
            }
            DGAdNetwork.getInstance(mContext)?.addToRequestQueue(mReq)
        }
    }

    /**
     * Assets hold base64 of encrypted text, which is decoded and decrypted here. An empty or
     * missing asset gives null.
     */
    private fun getAssetsData(filePath: String, context: Context) : String? {
        val jsonStr : String? = DGAdFileHelper.readAssetFileData(context, filePath)
        if (!TextUtils.isEmpty(jsonStr)){
            // 先对本地Assets里面的数据进行解密
            val decodeData = DGAdCryptUtils.aes128CBCDecrypt(DGAdCryptUtils.base64ToData(jsonStr!!))
            return String(decodeData)
        } else {
            DGAdLog.e(TAG,"严重问题: 本地配置获取为空!!!")
            return null
        }
    }

    private fun md5(str : String?) : String? {
        return str?.let { digest(it, "MD5") }
    }

    private fun digest(message: String, algorithm: String) : String? {
        var digestStr : String? = null
        try {
            val instance = MessageDigest.getInstance(algorithm)
            val digest = instance.digest(message.toByteArray(Charset.forName("UTF-8")))
            // 二进制转十六进制
            var sb = StringBuffer()
            for(b in digest){
                // Adding 0x100 forces three hex digits, and substring(1,3) keeps the last two. For
                // example, byte 0x0a becomes "10a" and then "0a".
                val i = b.toInt() and 0xff
                var hexString = Integer.toHexString(i+0x100)
                hexString = hexString.substring(1,3)
                sb.append(hexString)
            }
            digestStr = sb.toString() // 32位十六进制字符串
        }catch (e : NoSuchAlgorithmException){
        }catch (e : UnsupportedEncodingException){
        }
        // This stays null if the algorithm is unavailable.
        return digestStr
    }

    interface DGAdJsonListener{
        fun onSuccess(result : String)
    }
}
