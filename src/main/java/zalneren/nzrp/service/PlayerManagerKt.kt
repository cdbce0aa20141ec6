package zalneren.nzrp.service

import org.slf4j.LoggerFactory

/**
 * File-private, so other files cannot see it.
 */
private val log = LoggerFactory.getLogger(PlayerManager::class.java)

/**
 * Client name used as the user agent.
 */
const val NZRP_USER_AGENT = "nzrp"
