@file:JvmName("MainActivityKt")

package zalneren.nzrp.activities

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Module-wide logger. Everything using it logs under MainActivity's class name.
 */
internal val log: Logger = LoggerFactory.getLogger(MainActivity::class.java)
