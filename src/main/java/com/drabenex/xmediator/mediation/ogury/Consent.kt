package com.drabenex.xmediator.mediation.ogury

// Consent is read from the same xmediator params keys as DraraTix's.
internal typealias Consent = com.drabenex.xmediator.mediation.draratix.Consent
