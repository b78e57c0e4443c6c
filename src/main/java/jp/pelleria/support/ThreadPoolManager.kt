/*
 * Runs background tasks on one shared fixed-size pool. It also counts, per PoolKey, how many tasks
 * of that key are queued or running, and reports the new count to an optional listener as each
 * task finishes.
 */
package jp.pelleria.support

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class ThreadPoolManager private constructor(){
    private val numberOfCores = Runtime.getRuntime().availableProcessors()
    private val queue = LinkedBlockingQueue<Runnable>()

    /**
     * Core and maximum size are both the CPU count and the queue is unbounded, so extra tasks wait
     * in the queue instead of adding threads.
     */
    private val threadPool = ThreadPoolExecutor(
        numberOfCores, //コアスレッドの数
        numberOfCores, //スレッドの最大数
        1L, //キープアライブ時間
        TimeUnit.SECONDS, //キープアライブ時間のユニット
        queue //キュー
    )
    enum class PoolKey {
        Init
        ,Release
        ,Dialog
        ,Download
        ,Delete
    }

    interface CompleteListener {
        fun onComplete(runningCount:Int)
    }
    private val poolCountMap = HashMap<PoolKey, Int>().apply {PoolKey.values().forEach{put(it, 0)}}
    /**
     * Synchronized because callers and pool threads update the same map; returns the count after
     * the change.
     */
    @Synchronized private fun incrementPoolCountMap(key:PoolKey, invert: Boolean=false): Int  = (poolCountMap[key]!! + (if (invert) -1 else 1)).also { poolCountMap.put(key, it) }

    fun add(key: PoolKey, runnable: Runnable, completeListener: CompleteListener?){
        incrementPoolCountMap(key)
        threadPool.execute {
            try{ runnable.run() }
            finally {
                val runningCount = incrementPoolCountMap(key, true)
                completeListener?.run {
                    onComplete(runningCount)
                }
            }
        }
    }

    companion object {
        @JvmStatic val instance = ThreadPoolManager()
    }
}
