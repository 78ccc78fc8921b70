package net.dravilia.solarman.core.logger

import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext

/** Coroutine context element carrying the id of the poll pass that the work belongs to. */
class PollPass(val passId: Long) : AbstractCoroutineContextElement(PollPass) {
    /**
     * The companion doubles as the key, so coroutineContext[PollPass] finds this element.
     */
    companion object Key : CoroutineContext.Key<PollPass>
}

/** The pass id of the calling coroutine, or null outside a poll pass. */
suspend fun currentPassId(): Long? = coroutineContext[PollPass]?.passId

/** Process-wide pass numbering. */
object PollTrace {
    /**
     * It starts at 0 and is incremented before it is returned, so the first pass id is 1 and ids
     * never repeat across threads.
     */
    private val lastPassId = AtomicLong()

    fun nextPassId(): Long = lastPassId.incrementAndGet()
}
