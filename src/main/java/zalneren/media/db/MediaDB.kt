package zalneren.media.db

import org.slf4j.LoggerFactory

/**
 * Package-wide logger, named after the MediaDB class.
 */
val log = LoggerFactory.getLogger(MediaDB::class.java)
