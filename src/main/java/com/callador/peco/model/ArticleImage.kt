/*
 * Serializable image reference: a URL plus its width and height.
 */
package com.callador.peco.model

import java.io.Serializable

class ArticleImage(val url: String, val width: Int, val height: Int) : Serializable
