/*
 * Checks that ThreadPoolManager reports, as each task under a key finishes, how many of that key's
 * tasks are still running. A task that throws must still report.
 */
package jp.pelleria.support

import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test

class ThreadPoolManagerTest {
    @Test
    fun eachFinishedTaskReportsHowManyOfItsKeyRemainEvenWhenItThrows() {
        val counts = LinkedBlockingQueue<Int>()
        val listener = object : ThreadPoolManager.CompleteListener {
            override fun onComplete(runningCount: Int) {
                counts.add(runningCount)
            }
        }
        val gate = CountDownLatch(1)
        val pool = ThreadPoolManager.instance
        pool.add(ThreadPoolManager.PoolKey.Download, Runnable { gate.await() }, listener)
        pool.add(ThreadPoolManager.PoolKey.Download, Runnable { throw IllegalStateException("task failed") }, listener)
        gate.countDown()
        // The throwing task ends while the first still waits on the gate, so the counts arrive as
        // 1 and then 0.
        assertEquals(listOf(1, 0), List(2) { counts.poll(5, TimeUnit.SECONDS) })
    }
}
