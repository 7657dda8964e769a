/*
 * Four outcomes a playlist operation reports: success, an existing entry, an add error, or a
 * network or parse failure.
 */
package com.galralor.theplug.player

enum class PlaylistResult {
    SUCCESS,
    ALREADY_EXISTS,
    ERROR_ADDING,
    NETWORK_OR_PARSING_FAILURE
}
