/*
 * Serializable movie record holding page, video, thumbnail and poster URLs plus a duration.
 */
package com.callador.peco.model

import java.io.Serializable
import java.util.HashMap

class Movie(
    val id: Int,
    val title: String,
    val url: String,
    val movieUrl: String,
    val thumbnailUrl: String,
    val duration: Int,
    val posterUrl: String,
    private val disabledFunctionFlags: HashMap<String, Boolean>
) : Serializable
