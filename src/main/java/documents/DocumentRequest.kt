package documents

import android.os.Bundle

/** A legal document to show: its HTML content, or else a bundled asset by file name. */
class DocumentRequest private constructor(val content: String?, val assetName: String?) {

    fun toBundle() = Bundle().apply {
        putString("content", content)
        putString("assetName", assetName)
    }

    companion object {
        fun create(content: String? = null, assetName: String? = null) = DocumentRequest(content, assetName)

        fun from(bundle: Bundle) = DocumentRequest(bundle.getString("content"), bundle.getString("assetName"))
    }
}
