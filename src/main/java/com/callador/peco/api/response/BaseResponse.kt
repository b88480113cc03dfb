/*
 * Common supertype required by SuccessConsumer's response type bound.
 */
package com.callador.peco.api.response

open class BaseResponse
