package zalneren.nzrp.viewmodels

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * A single logger named after MediaSessionConnection, shared by all code in this module.
 */
internal val log: Logger = LoggerFactory.getLogger(MediaSessionConnection::class.java)
