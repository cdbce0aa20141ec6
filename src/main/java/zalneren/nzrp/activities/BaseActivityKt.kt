@file:JvmName("BaseActivityKt")

package zalneren.nzrp.activities

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Shared by all BaseActivity subclasses, logging under BaseActivity's name.
 */
internal val log: Logger = LoggerFactory.getLogger(BaseActivity::class.java)
