/*
 * Supplies RxJava schedulers: computation work shares one PriorityScheduler per provider, and IO
 * work uses the standard RxJava IO scheduler.
 */
package com.pspdfkit.internal.utilities.threading

import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.schedulers.Schedulers

internal class DefaultSchedulerProvider : SchedulerProvider {

    /**
     * Sized to one thread per available processor at construction; every computation call derives
     * its scheduler from it.
     */
    private val computationScheduler: PriorityScheduler =
        newScheduler(
            "pspdfkit-computation",
            Runtime.getRuntime().availableProcessors()
        )

    override fun newScheduler(threadName: String, numberOfThreads: Int): PriorityScheduler {
        return PriorityScheduler(threadName, numberOfThreads)
    }

    override fun ioScheduler(priority: Int): Scheduler {
        return Schedulers.io()
    }

    override fun computation(): Scheduler = computation(5)
    override fun computation(priority: Int): Scheduler {
        return computationScheduler.newScheduler(priority)
    }
}
