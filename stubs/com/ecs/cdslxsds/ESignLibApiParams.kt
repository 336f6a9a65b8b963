// Stand-in for the CVL eSign library's request parameters (another vendor's code, not served): the
// request XML and the environment (PROD or UAT) handed to its ESignActivity.
package com.ecs.cdslxsds

import java.io.Serializable

class ESignLibApiParams : Serializable {
    var requestXML: String? = null
    var environment: String? = null
}
