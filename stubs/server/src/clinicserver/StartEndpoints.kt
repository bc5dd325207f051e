// Stand-in server: endpoints of the app's start and login (area "start").
package clinicserver

/** GET /api/values: 200 for a request with a bearer token this server gave out, else 401. */
internal fun ClinicServer.checkToken(call: ClinicServer.Call): ClinicServer.Reply {
    val token = call.headers["authorization"].orEmpty().removePrefix("Bearer ").trim()
    return if (state.tokens.containsKey(token)) ok(listOf("value1", "value2"))
    else ClinicServer.Reply(401, mapOf("Message" to "Authorization has been denied for this request."))
}
