// Stand-in for the clinic's server (the real one can't be had): starts it and blocks, for running
// it by hand next to the app. Optional argument: the port (default 8089, as in server_url).
package clinicserver

fun main(args: Array<String>) {
    ClinicServer.start(args.firstOrNull()?.toInt() ?: 8089).await()
}
