package com.melteno.httpclient

/**
 * Body of the own servers' answers: the payload, or a message when there is none.
 */
class DGRetrofitResponse<T>(val data: T?, val errorMsg: String?)
