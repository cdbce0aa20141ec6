package zalneren.nzrp.content.somafm

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Top-level logger shared by this package, named after the SomaFM class.
 */
val log: Logger = LoggerFactory.getLogger(SomaFM::class.java)
