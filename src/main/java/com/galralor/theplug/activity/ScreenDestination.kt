/*
 * Enumerates five screen targets: main tabs, profile and three detail screens.
 */
package com.galralor.theplug.activity

enum class ScreenDestination {
    MAIN_TABS,
    PROFILE,

    // Detail screens
    ARTIST_DETAIL,
    ALBUM_DETAIL,
    PLAYLIST_DETAIL
}
