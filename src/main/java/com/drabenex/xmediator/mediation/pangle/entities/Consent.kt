package com.drabenex.xmediator.mediation.pangle.entities

// Consent is read from the same xmediator params keys as DraraTix's.
typealias Consent = com.drabenex.xmediator.mediation.draratix.Consent
