@file:JvmName("BottomControlsFragmentKt")

package zalneren.nzrp.ui

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Internal: shared by this module's code in this package, logged under BottomControlsFragment.
 */
internal val log: Logger = LoggerFactory.getLogger(BottomControlsFragment::class.java)
