@file:JvmName("FullControlsFragmentKt")

package zalneren.nzrp.ui

import org.slf4j.LoggerFactory

/**
 * File-private, so only this file logs under FullControlsFragment's name.
 */
private val log = LoggerFactory.getLogger(FullControlsFragment::class.java)
