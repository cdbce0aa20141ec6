package zalneren.nzrp.ui.timers

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * File-level logger for this package, named after TimersFragment.
 */
internal val log: Logger = LoggerFactory.getLogger(TimersFragment::class.java)
