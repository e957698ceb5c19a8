// Stand-in for the relay server and the paired Mac, which can't be had here (not part of the app).
// This file: the command line. Arguments: [port] (default 8787, 0 = a free one), --plain (the pairing
// code carries no E2EE key), --deny (the Mac denies the pairing).
package com.raltaro.relaystub

object RelayStubMain {
    @JvmStatic
    fun main(args: Array<String>) {
        val port = args.firstNotNullOfOrNull { it.toIntOrNull() } ?: 8787
        val stub = RelayStub(port, plain = "--plain" in args, deny = "--deny" in args).start()
        Runtime.getRuntime().addShutdownHook(Thread { stub.shutdown() })
        val mode = listOfNotNull(
            if (stub.plain) "no E2EE key" else "E2EE key in the code",
            "the Mac denies".takeIf { stub.deny },
        ).joinToString(", ")
        println("Relay stub on ${stub.httpBaseUrl} for \"${stub.hostName}\" ($mode). Pairing code, paste it into the app:")
        println(stub.pairingCode)
        Thread.currentThread().join()
    }
}
