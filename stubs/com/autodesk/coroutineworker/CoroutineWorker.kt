/*
 * Stand-in for com.autodesk:coroutineworker, which no registry here serves: execute runs a block on a
 * background coroutine.
 */
package com.autodesk.coroutineworker

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object CoroutineWorker {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun execute(block: suspend CoroutineScope.() -> Unit): Job = scope.launch(block = block)
}
