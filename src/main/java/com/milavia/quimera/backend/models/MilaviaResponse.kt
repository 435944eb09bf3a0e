package com.milavia.quimera.backend.models

/**
 * An answer of the Milavia backend, success or 4xx error body alike: everything it carries is in data.
 */
internal data class MilaviaResponse(val data: MilaviaData?)

/**
 * config fills json_version and events_list, login fills user_id, an error fills error_value, code and msg.
 */
internal data class MilaviaData(
    val json_version: String?,
    val events_list: List<MilaviaEvent>?,
    val user_id: String?,
    val error_value: String?,
    val code: String?,
    val msg: String?
)

/**
 * An event the game sends and the names of the params that go with it.
 */
internal data class MilaviaEvent(val name: String, val params: List<String>)
