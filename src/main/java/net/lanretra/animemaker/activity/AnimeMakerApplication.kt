package net.lanretra.animemaker.activity

import android.app.Activity

import io.realm.kotlin.Realm

import net.lanretra.animemaker.service.BillingManager
import net.lanretra.animemaker.service.RealmManager

/**
 * Throws ClassCastException if the manifest application class is not AnimeMakerApplication.
 */
fun Activity.billingManager(): BillingManager =
    (application as AnimeMakerApplication).billingManager

/**
 * Shared Realm from RealmManager, not a per-activity instance.
 */
val Activity.realm: Realm get() = RealmManager.realm
