package zalneren.nzrp.service

/**
 * Upper bound on the number of queue entries.
 */
const val MAX_QUEUE_LENGTH = 1000


const val EXTRAS_QUEUE_NEXT = "zalneren.media.EXTRAS_QUEUE_NEXT"

const val EXTRAS_QUEUE_LAST = "zalneren.media.EXTRAS_QUEUE_LAST"
