/*
 * Carries an app's bootstrap settings as an immutable data class; every property has a default, so
 * an instance can be built with no arguments, getting 0, false or null.
 */
package com.soltavio.wsl.sdk.core

data class AppBootstrapData(
    val mediaId: Long = 0L,
    val mediaName: String? = null,
    val h5Enabled: Boolean = false,
    val h5EntryUrl: String? = null,
    val h5AssetVersion: String? = null,
    val integrate: IntegrateFlags? = null,
    val platforms: AppPlatforms? = null,
    val brand: AppBrand? = null,
    val priceColor: String? = null,
    val features: AppFeatures? = null,
    val agreementsPath: String? = null,
    val contactCustomerService: CustomerServiceConfig? = null,
    val chatUnreadCount: Int = 0,
    val withdrawMode: String? = null,
    val authMode: String? = null,
    val mediaAuthUrl: String? = null,
    val reward: AppReward? = null
)
