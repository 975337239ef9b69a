package newsession

/** Told of the active-sessions tab's errors; the tab holds one (sessionListener), nothing reports to it yet. */
interface ErrorStateListener
