// Replacement for the maker's bridge library (com.fenrorex.bridge): registry of message service instances by key.
package com.fenrorex.bridge.arouterservice.message

import java.util.concurrent.ConcurrentHashMap

class MessageManagerArouterService {
    companion object {
        private val services = ConcurrentHashMap<String, Any>()

        fun registerServiceInstance(key: String, service: Any) {
            services[key] = service
        }

        fun getServiceInstance(key: String): Any? = services[key]
    }
}
