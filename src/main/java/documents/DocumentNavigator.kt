package documents

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.VerticalChangeHandler
import ui.base.BaseFragment

/** Opens a legal document on its own screen, over the current one. */
object DocumentNavigator {
    fun show(router: Router, request: DocumentRequest) {
        router.pushController(RouterTransaction.with(DocumentController(request.toBundle())))
    }
}

/** Shows one document in a WebView: its content, or the bundled asset. */
class DocumentController(args: Bundle) : BaseFragment(args) {

    override val screenName = "document"

    companion object {
        fun newInstance(content: String) = DocumentController(DocumentRequest.create(content = content).toBundle())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View =
        WebView(container.context).apply {
            val request = DocumentRequest.from(args)
            request.content?.let { loadDataWithBaseURL(null, it, "text/html; charset=utf-8", null, null) }
                ?: loadUrl("file:///android_asset/${request.assetName}")
        }
}

/** The support menu's name for the document screen. */
typealias ContentController = DocumentController

fun RouterTransaction.withChangeHandlers(): RouterTransaction = withDefaultChangeHandler()

/** A document slides up over the current screen, whose view stays under it. */
fun RouterTransaction.withDefaultChangeHandler(): RouterTransaction =
    pushChangeHandler(VerticalChangeHandler(false)).popChangeHandler(VerticalChangeHandler())
