/*
 * Ties a request id and attachment key to mutable progress fields.
 */
package com.taldetix

internal data class TrackedDownload(
  val requestId: String,
  val attachmentKey: String,
  var lastProgress: Int? = null,
  var emittedProgress: Boolean = false
)
