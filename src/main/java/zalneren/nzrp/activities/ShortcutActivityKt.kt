package zalneren.nzrp.activities

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Logger named after ShortcutActivity, shared by this package's code.
 */
internal val log: Logger = LoggerFactory.getLogger(ShortcutActivity::class.java)
