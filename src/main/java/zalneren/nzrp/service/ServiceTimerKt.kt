@file:JvmName("ServiceTimerKt")

package zalneren.nzrp.service

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Shared by the whole package, so every file in it logs under the ServiceTimer name.
 */
internal val log: Logger = LoggerFactory.getLogger(ServiceTimer::class.java)
