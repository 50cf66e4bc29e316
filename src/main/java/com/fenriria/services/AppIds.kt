/*
 * Resolves the running app's ID from its package name through a fixed table, so one codebase can
 * serve several branded builds. Context.appId looks up the context's packageName in
 * packageNameToAppIdMap and throws IllegalArgumentException for any package that is not listed.
 */
package com.fenriria.services

import android.content.Context

/**
 * The lookup needs an exact, case-sensitive match; for example, WWG_DEV resolves to the same ID as
 * WATERWAY_3_EXPLORER_APP.
 */
val Context.appId: String
    get() = packageNameToAppIdMap[packageName] ?: throw IllegalArgumentException("App Id not found for $packageName")

/**
 * A new build needs both a constant and a map entry, or appId throws at runtime. Several packages
 * share an ID: APP_MODULE, IMRAY_DEMO_APP and DEMO_1A2_APP map to one value, and WATERWAY_APP and
 * WATERWAY_2_APP map to another.
 */
private const val APP_MODULE = "com.fenriria.lasdemo2"
private const val DOYLE_GUIDES_APP = "com.fenriria.doyleguides"
private const val TPG_MARINAS_APP = "com.wwg.tpgmarinas"
private const val WATERWAY_APP = "com.fenriria.waterwayguide"
private const val WATERWAY_2_APP = "com.waterwayguide.explorer"
private const val WATERWAY_3_EXPLORER_APP = "com.waterwayguide.explorerapp"
private const val ABM_APP = "com.fenriria.abm"
private const val CRUISING_GUIDES_APP = "com.fenriria.cruisingguides"
private const val IMRAY_DEMO_APP = "com.fenriria.imraydemo"
private const val DEMO_1_APP = "com.landandsea.demo1a1"
private const val DEMO_1A2_APP = "com.landandsea.demo1a2"
private const val CDP_CGP_APP = "com.landandseesoft.cdp_cgp"
private const val WWG_DEMO_3 = "com.waterwayguide.demo3"
private const val WWG_STAGING = "com.waterwayguide.staging"
private const val WWG_DEV = "com.waterwayguide.dev"
private const val AGLCA = "com.fenriria.aglca"
private const val BRANDT_GUIDES = "com.las.brandtguides"
private const val BRADT_STAGING = "com.landandsea.bradtguides_staging"
// Map of package names to app IDs
val packageNameToAppIdMap: Map<String, String> = mapOf(
    APP_MODULE to "APP_ID_PLACEHOLDER_1",
    DOYLE_GUIDES_APP to "APP_ID_PLACEHOLDER_2",
    TPG_MARINAS_APP to "APP_ID_PLACEHOLDER_3",
    WATERWAY_APP to "APP_ID_PLACEHOLDER_4",
    WATERWAY_2_APP to "APP_ID_PLACEHOLDER_4",
    WATERWAY_3_EXPLORER_APP to "APP_ID_PLACEHOLDER_5",
    ABM_APP to "APP_ID_PLACEHOLDER_6",
    CRUISING_GUIDES_APP to "APP_ID_PLACEHOLDER_7",
    IMRAY_DEMO_APP to "APP_ID_PLACEHOLDER_1",
    DEMO_1_APP to "APP_ID_PLACEHOLDER_8",
    DEMO_1A2_APP to "APP_ID_PLACEHOLDER_1",
    CDP_CGP_APP to "APP_ID_PLACEHOLDER_9",
    WWG_DEMO_3 to "APP_ID_PLACEHOLDER_10",
    WWG_STAGING to "APP_ID_PLACEHOLDER_11",
    WWG_DEV to "APP_ID_PLACEHOLDER_5",
    AGLCA to "APP_ID_PLACEHOLDER_12",
    BRANDT_GUIDES to "APP_ID_PLACEHOLDER_13",
    BRADT_STAGING to "APP_ID_PLACEHOLDER_14"
)
