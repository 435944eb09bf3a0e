// Stand-in for the Amazon DTB SDK's bid response (not served by any registry): the values a bid carries.
package com.amazon.device.ads

class DTBAdResponse(
    val bidId: String?,
    val crid: String?,
    val defaultDisplayAdsRequestCustomParams: Map<String, List<String>>,
    val defaultVideoAdsRequestCustomParams: Map<String, String>,
)
