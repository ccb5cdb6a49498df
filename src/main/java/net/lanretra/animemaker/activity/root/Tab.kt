package net.lanretra.animemaker.activity.root

/**
 * The root screen's bottom tabs; the name is the navigation route.
 */
enum class Tab {
    Home,
    Notification,
    FileList,
    Account
}

/**
 * Top-level form of tab.route(); both give the same string.
 */
fun route(tab: Tab): String = tab.route()
