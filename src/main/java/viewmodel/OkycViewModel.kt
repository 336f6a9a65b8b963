package viewmodel

/** OfflineKycFragment's name for the shared offline-KYC state. */
typealias OkycViewModel = OfflineKycViewModel
