/*
 * Gives holding-owned, tagged compos a shared trace helper that logs the holding's class and tag,
 * the compo's class and tag, and its other properties.
 */
package io.torravex.compo.base

import io.torravex.holding.Holding
import io.torravex.logging.getProperties
import io.torravex.logging.traceLazy
import org.slf4j.LoggerFactory

///////////////////////////////////////////////////////////////////////////////
abstract class CompoBase {


  abstract val holding:Holding;
  abstract val tag:String;


  ///////////////////////////////////////////////////////////////////////////////
  protected fun generateTrace() {

    logger.traceLazy {
      logString("Create ")
    }

  }

  ///////////////////////////////////////////////////////////////////////////////
  private fun logString(prefix: String) =
    "${prefix}${holding::class.simpleName}(${holding.tag}).${this::class.simpleName}($tag):\n" +
      "  [${this@CompoBase.getProperties(listOf("holding", "tag")).entries.joinToString(", ") { "${it.key}=${it.value}" }}]"


  ///////////////////////////////////////////////////////////////////////////////
  companion object {
    /**
     * Inside the companion, this is the companion object, so every subclass shares one logger
     * named after that object's class.
     */
    private val logger = LoggerFactory.getLogger(this::class.java)
  }
}
