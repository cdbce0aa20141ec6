package zalneren.nzrp.ui.www

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * File-level logger for this package, named after BrowserFragment.
 */
internal val log: Logger =
  LoggerFactory.getLogger(BrowserFragment::class.java)
