// Stand-in for Firebase Performance Monitoring, which is not served: only the members the app
// calls. Traces measure nothing.
package com.google.firebase.perf.metrics

class Trace(val name: String) {
    fun start() {}

    fun stop() {}
}
