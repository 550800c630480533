// Starts the hospital API stand-in by hand: prints its URL and the seeded accounts, serves until killed.
// Optional argument: the port (default: a free one).
package com.hospital.standin

fun main(args: Array<String>) {
    val standIn = ApiStandIn().start(args.firstOrNull()?.toInt() ?: 0)
    println(standIn.url)
    standIn.list("users").forEach { println("${it["accid"]} token=${it["token"]} yx_token=${it["yx_token"]}") }
}
