package `in`.torvenor.sdk.kyc.offline.ui
