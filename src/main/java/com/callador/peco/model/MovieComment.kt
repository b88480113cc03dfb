/*
 * Serializable timeline comment, placed by timing, whose typed content carries the text.
 */
package com.callador.peco.model

import java.io.Serializable

/**
 * 视频评论model 时间轴评论用
 */
class MovieComment(val id: Int, val content: Content, val status: String, val timing: Double) : Serializable {

    /**
     * 评论内容实际对象
     */
    class Content(val type: Type, val text: String) : Serializable {

        /**
         * TEXT is the only content type defined.
         */
        enum class Type {
            TEXT
        }
    }
}
