/*
 * A function object whose invocation does nothing and returns Unit.
 */
package com.velmeria.vault.station_manager.documentListScene

  private object NoOpCallback : () -> Unit {
    override fun invoke() = doNothing()

    fun doNothing() {
    }
  }
