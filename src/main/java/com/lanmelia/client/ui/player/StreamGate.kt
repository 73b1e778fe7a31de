package com.lanmelia.client.ui.player

import android.os.SystemClock

/**
 * Contador global de fechamentos pendentes dos decoders do player.
 */
object StreamGate {
    private val lock = Object()
    /**
     * Never negative, because an end() without a matching begin() is clamped at 0.
     */
    private var closing = 0

    /** Registra um fechamento pendente. Devolve a contagem anterior. */
    fun begin(): Int = synchronized(lock) { closing++ }

    /** Confirma o fim de um fechamento registrado por [begin] — acorda quem
     *  espera. */
    fun end() {
        synchronized(lock) {
            closing = (closing - 1).coerceAtLeast(0)
            lock.notifyAll()
        }
    }

    /** True enquanto algum fechamento ainda está pendente. */
    fun isClosing(): Boolean = synchronized(lock) { closing > 0 }

    /** Espera até não haver fechamentos pendentes ou até esgotar [timeoutMs]. */
    fun awaitClosed(timeoutMs: Long) {
        synchronized(lock) {
            // Deadline is fixed once so wakeups do not extend the total wait. On timeout it
            // returns silently even if closes are still pending.
            val deadline = SystemClock.elapsedRealtime() + timeoutMs
            while (closing > 0) {
                val left = deadline - SystemClock.elapsedRealtime()
                if (left <= 0) break
                lock.wait(left)
            }
        }
    }
}
