package com.galralor.theplug.app

/**
 * Special permissions the user grants in the system settings rather than in a dialog;
 * AppController.checkPermission checks one.
 */
enum class PermissionID {
    WRITE_SETTINGS
}
