package retry

import activesession.ActiveSessionFragment
import activesession.ActiveSessionViewModel

/** A call of the tab failed and is to be tried again (warning RETRY_CALL): the tab loads its sessions anew. */
@Suppress("UNUSED_PARAMETER")
fun ActiveSessionFragment.retryFailedCall(state: ActiveSessionViewModel.ViewState) {
    viewModel.refresh()
}
