package com.drabenex.xmediator.mediation.ogury

// The same remembered-params rule as DraraTix's.
internal typealias SingleInit = com.drabenex.xmediator.mediation.draratix.SingleInit
