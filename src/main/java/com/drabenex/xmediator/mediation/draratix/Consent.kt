package com.drabenex.xmediator.mediation.draratix

data class Consent(
    val hasUserConsent: Boolean?,
    val doNotSell: Boolean?,
    val isChildDirected: Boolean?,
    val economicArea: String?
) {
    companion object {
        /**
         * Absent or wrongly typed entries become null instead of failing. The child-directed key
         * uses a com_weldedor prefix, unlike the other keys.
         */
        fun createFrom(params: Map<String, Any?>) =
            Consent(
                params["com_drabenex_xmediator_has_user_consent"] as? Boolean,
                params["com_drabenex_xmediator_do_not_sell"] as? Boolean,
                params["com_weldedor_xmediator_is_child_directed"] as? Boolean,
                params["com_drabenex_xmediator_economic_area"]?.toString()
            )
    }
}
