/*
 * Defines four error categories as plain enum constants with no extra data.
 */
package com.galretra.libero

enum class Errors {
  HOSTERROR,
  IOERROR,
  SOCKETERROR,
  SERVERERROR
}
