package com.drabenex.xmediator.mediation.moloco.entities

// The same consent params as every network reads: one class under both names.
typealias Consent = com.drabenex.xmediator.mediation.draratix.Consent
