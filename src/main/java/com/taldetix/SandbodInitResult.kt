/*
 * Names the five outcomes an initialisation attempt can report.
 */
package com.taldetix

enum class SandbodInitResult {
  READY,
  SDK_UNAVAILABLE,
  NOT_CONFIGURED,
  NOT_IMPLEMENTED,
  FAILED
}
