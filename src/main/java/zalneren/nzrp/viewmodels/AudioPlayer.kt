package zalneren.nzrp.viewmodels

/**
 * Logger named after AudioPlayer for code in this file.
 */
private val log = org.slf4j.LoggerFactory.getLogger(AudioPlayer::class.java)
