/*
 * Serializable tag; flag defaults to true when the caller omits it.
 */
package com.callador.peco.model

import java.io.Serializable

class Tag(val id: Int, val name: String, val description: String, val flag:Boolean = true) : Serializable
