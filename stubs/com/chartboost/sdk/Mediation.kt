// Stand-in for the Chartboost SDK's mediation description (not served by any registry).
package com.chartboost.sdk

class Mediation(val mediationType: String, val libraryVersion: String, val adapterVersion: String)
