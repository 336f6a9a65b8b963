// Stand-in: the activity library's StartActivityForResult contract under a short name.
package contract

import androidx.activity.result.contract.ActivityResultContracts

typealias StartActivityContract = ActivityResultContracts.StartActivityForResult
