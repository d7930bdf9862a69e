package site.pelribex.app

import java.util.concurrent.CopyOnWriteArraySet

/** Hands magic links from PulseService's re-login to the screens that listen. */
object AuthEvents {

    interface Listener {
        fun onMagicLink(url: String)
    }

    private val listeners = CopyOnWriteArraySet<Listener>()

    fun addListener(listener: Listener) { listeners.add(listener) }

    fun removeListener(listener: Listener) { listeners.remove(listener) }

    fun emitMagicLink(url: String) {
        for (listener in listeners) listener.onMagicLink(url)
    }
}
