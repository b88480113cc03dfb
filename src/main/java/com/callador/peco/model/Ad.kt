/*
 * Describes an ad by type and item position, and stores the time it was last closed as a string in
 * the Paper book "ad". Every read or write of closeAt goes straight to that storage.
 */
package com.callador.peco.model

import io.paperdb.Paper
import org.joda.time.DateTime

class Ad(id: String, val adType: AdType, val itemIndex: Int) {

    enum class OperationType {
        CLICK, CLOSE, VIEW, END
    }

    enum class AdType {
        FIVE, FIVE_INFEED
    }

    val category = "entame"

    /**
     * The id is used only in this key, so ads built with the same id share one stored close time.
     */
    private var closeAtKey = "adCloseAt:$id:top"
    var closeAt: DateTime
        get() {
            val closeAtString = Paper.book("ad").read<String>(closeAtKey)
            // When nothing is stored yet, the ad reads as closed one day before now.
            return if (closeAtString == null) DateTime.now().minusDays(1) else DateTime.parse(closeAtString)
        }
        set(value) {
            Paper.book("ad").write(closeAtKey, value.toString())
        }

    companion object {
        const val SLOT_ID_TOP = "51550"
        const val SLOT_ID_INFEED = "482981"
    }
}
