/*
 * Hosts the settings UI in a Compose activity and draws it as one scrolling column of preference
 * rows, grouped into user, general and about sections. Each switch or picker writes its value to
 * AppController.prefs and mirrors it with AppController.updateRemoteUserDBValue. Adlib changes
 * also send a service intent action, and album settings set AppController.applySettingsRestart.
 * Menu, dialog, login and preview-player state are all remembered inside SettingsScreen, and the
 * preview player is released when the screen leaves composition. PreferenceSwitchItem and
 * PreferenceClickItem give every row the same layout and grey out disabled ones.
 */
package com.galralor.theplug.activity

import android.app.Activity
import android.content.Context
import android.media.MediaPlayer
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galralor.theplug.R
import com.galralor.theplug.app.AppController
import com.galralor.theplug.dialog.AppChangeLogComposeDialog
import com.galralor.theplug.dialog.AppEulaComposeDialog
import com.galralor.theplug.dialog.AppFeedbackComposeDialog
import com.galralor.theplug.dialog.GlobalLoginActivity
import com.galralor.theplug.dialog.GlobalProfileSettingsActivity
import com.galralor.theplug.dialog.PrivacyStatementComposeDialog
import com.galralor.theplug.ui.theme.ThePlugTheme
import com.galralor.theplug.ui.theme.plugSurface
import com.galralor.theplug.utility.ThePlugLog
import java.util.Random

/**
 * Sets SettingsScreen as the Compose content, wrapped in ThePlugTheme.
 */
class SettingsActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            ThePlugTheme(true) {
                // The activity is passed down so the screen can read string resources, start other
                // screens, create preview players and reach the back dispatcher.
                SettingsScreen(activity = this)
            }
        }
    }
}

/**
 * Builds the whole settings UI for the given activity. The three switch values are read from prefs
 * only on first composition and then kept in remembered state. The adlib and album order summaries
 * are plain reads from prefs, repeated on every recomposition.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(activity: Activity) {
    // Top app bar overflow menu state
    var showOverflowMenu by remember { mutableStateOf(false) }
    // Dialog and session states
    var showClearDialog by remember { mutableStateOf(false) }
    // Read on first composition and again each time the overflow menu opens, so a login made on
    // the login screen shows here; the logout callback below also clears it.
    var isLoggedInState by remember { mutableStateOf(AppController.userRepository.isLoggedIn()) }
    // Each flag controls one popup composed after the Scaffold, and each popup's dismiss callback
    // resets its own flag; the flags are independent, so more than one can be true at once.
    var showChangeLog by remember { mutableStateOf(false) }
    var showFeedback by remember { mutableStateOf(false) }
    var showEula by remember { mutableStateOf(false) }
    var showPrivacy by remember { mutableStateOf(false) }

    // Player used for the adlib preview
    var mediaPlayerPreview by remember { mutableStateOf<MediaPlayer?>(null) }

    // Flags for the two picker dialogs that are composed inside the scrolling column.
    var showAdlibDialog by remember { mutableStateOf(false) }
    var showAlbumOrderDialog by remember { mutableStateOf(false) }

    // Keys are the stored preference strings. The picker lists them in this insertion order, and a
    // missing preference is read as "0".
    val adlibStringsArray = mapOf(
        "0" to "Random",
        "1" to "Zarel",
        "2" to "Quill",
        "3" to "Morwen",
        "4" to "Tavi",
        "5" to "Bryndle"
    )
    // Same shape as the adlib map: a missing album order preference is read as "0", the first
    // entry.
    val orderStringsArray = mapOf(
        "0" to "Standard / Default",
        "1" to "Alphabetical (A-Z)",
        "2" to "Descending (Z-A)"
    )

    // Defaults when the key is absent are true for close-on-add and false for the other two. Each
    // onCheckedChange updates this state and prefs together, so the switch and the stored value
    // stay equal while the screen is shown.
    var curCloseAddDialog by remember {
        mutableStateOf(AppController.prefs.getBoolean(activity.getString(R.string.key_close_dialog_on_add), true))
    }
    var curDisplayAlbumAsList by remember {
        mutableStateOf(AppController.prefs.getBoolean(activity.getString(R.string.key_display_album_as_list), false))
    }
    var curDisableAdlib by remember {
        mutableStateOf(AppController.prefs.getBoolean(activity.getString(R.string.key_disable_adlib), false))
    }

    // Release the preview player when the screen leaves composition
    DisposableEffect(Unit) {
        // Keyed on Unit, so this runs once, when SettingsScreen leaves composition. It reads
        // mediaPlayerPreview at that moment, so the preview player created last is the one
        // released.
        onDispose {
            mediaPlayerPreview?.release()
        }
    }

    // Premium means the stored ad-free-end flag is set or user.adFree is any nonzero value.
    // Disabling adlib needs adFree exactly 1 or userFlag 1, so for example adFree 2 counts as
    // premium but still leaves the adlib switch disabled.
    val isAdFreeEnded = AppController.prefs.getBoolean(activity.getString(R.string.key_adfree_end), false)
    // Suffix added to the titles of rows the user cannot use; each such row also gets enabled set
    // to false.
    val dotString = " ${activity.getString(R.string.dot_separator)}#ortex"
    val isPremium = isAdFreeEnded || AppController.user.adFree != 0
    val canDisableAdlib = AppController.user.adFree == 1 || AppController.user.userFlag == 1

    // The back button goes through the activity's back dispatcher; because of the as? cast, it
    // does nothing when activity is not a ComponentActivity.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.settings_nav)) },
                navigationIcon = {
                    IconButton(onClick = {
                        (activity as? ComponentActivity)?.onBackPressedDispatcher?.onBackPressed()
                    }) {
                        Text("<")
                    }
                },
                actions = {
                    // Overflow menu button (...)
                    IconButton(onClick = {
                        isLoggedInState = AppController.userRepository.isLoggedIn()
                        showOverflowMenu = !showOverflowMenu
                    }) {
                        // The click toggles showOverflowMenu, so a second tap on this button
                        // closes the menu again.
                        Text("...")
                    }

                    DropdownMenu(
                        expanded = showOverflowMenu,
                        onDismissRequest = { showOverflowMenu = false }
                    ) {
                        // The menu entry follows isLoggedInState, refreshed when the menu opens.
                        if (!isLoggedInState) {
                            // Closes the menu before starting the login screen. A login made there
                            // is picked up only when the menu is opened again.
                            DropdownMenuItem(
                                text = { Text("Login") },
                                onClick = {
                                    showOverflowMenu = false
                                    GlobalLoginActivity.start(activity as Context)
                                }
                            )
                        } else {
                            // The menu closes at once, but the entry only switches to Login inside
                            // the callback passed to AppController.logoutUser. Until that callback
                            // runs, the entry stays Logout unless the menu is reopened and the
                            // state is read again.
                            DropdownMenuItem(
                                text = { Text("Logout") },
                                onClick = {
                                    showOverflowMenu = false
                                    AppController.logoutUser(activity, activity.getString(R.string.settings_nav), null) {
                                        isLoggedInState = false
                                    }
                                }
                            )
                        }
                    }
                }
            )
        },
        content = { paddingValues ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues)
                    .background(plugSurface)
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // -----------------------------------------------
                // User Preferences Category
                // -----------------------------------------------
                Text(
                    text = "User Preferences",
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold
                )

                // This summary and the click below ask userRepository directly rather than
                // isLoggedInState, so they do not depend on the overflow menu having been opened.
                val summaryOaUser = if (AppController.userRepository.isLoggedIn()) {
                    "Edit your details"
                } else {
                    "Login to access user panel"
                }

                PreferenceClickItem(
                    title = "Open User Panel",
                    summary = summaryOaUser,
                    onClick = {
                        if (!AppController.userRepository.isLoggedIn()) {
                            GlobalLoginActivity.start(activity as Context)
                        } else {
                            // A logged-in user opens the profile screen in mode_reauthentication
                            // with the stored user email.
                            GlobalProfileSettingsActivity.start(
                                activity as Context,
                                "mode_reauthentication",
                                AppController.user.email
                            )
                        }
                    }
                )

                HorizontalDivider(Modifier, thickness = 0.5.dp, color = Color.DarkGray)

                // -----------------------------------------------
                // General Preferences Category
                // -----------------------------------------------
                Text(
                    text = "General Preferences",
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold
                )

                // Close Dialog On Add Switch
                val addTitleCloseDialog = activity.getString(R.string.title_close_dialog_on_add)
                // The summary follows the switch: the normal string while on, the alt string while
                // off.
                val addSummaryCloseDialog = if (curCloseAddDialog) {
                    AppController.appContext.getString(R.string.summary_close_dialog_on_add)
                } else {
                    AppController.appContext.getString(R.string.alt_summary_close_dialog_on_add)
                }

                // State is written first, so the switch moves at once. The pref is then stored
                // locally and sent remotely as the string "true" or "false" under
                // prefCloseAddDialog.
                PreferenceSwitchItem(
                    title = addTitleCloseDialog,
                    summary = addSummaryCloseDialog,
                    checked = curCloseAddDialog,
                    onCheckedChange = {
                        curCloseAddDialog = it
                        AppController.prefs.putBoolean(activity.getString(R.string.key_close_dialog_on_add), it)
                        AppController.updateRemoteUserDBValue("addvalue", "prefCloseAddDialog", it.toString())
                    }
                )

                // Display Album As List Switch
                val addTitleAlbumListing = activity.getString(R.string.title_display_album_as_list) + if (!isPremium) dotString else ""
                // Reversed from the close-on-add row: here the normal summary shows while the
                // switch is off and the alt summary while it is on.
                val addSummaryAlbumListing = activity.getString(
                    if (!curDisplayAlbumAsList) R.string.summary_display_album_as_list else R.string.alt_summary_display_album_as_list
                )

                // When isPremium is false the Switch ignores taps, but a stored true value still
                // shows as checked. A change also sets applySettingsRestart.
                PreferenceSwitchItem(
                    title = addTitleAlbumListing,
                    summary = addSummaryAlbumListing,
                    checked = curDisplayAlbumAsList,
                    enabled = isPremium,
                    onCheckedChange = {
                        curDisplayAlbumAsList = it
                        AppController.prefs.putBoolean(activity.getString(R.string.key_display_album_as_list), it)
                        AppController.updateRemoteUserDBValue("addvalue", "prefAlbumAsList", it.toString())
                        AppController.applySettingsRestart = true
                    }
                )

                // Disable Adlib Switch
                val addTitleDisableAdlib = activity.getString(R.string.title_disable_adlib) + if (!canDisableAdlib) dotString else ""
                // Same off/on summary choice as the album listing row.
                val addSummaryDisableAdlib = activity.getString(
                    if (!curDisableAdlib) R.string.summary_disable_adlib else R.string.alt_summary_disable_adlib
                )

                // Besides the local and remote writes, the new boolean is sent to the service
                // under ACTION_UPDATE_ADLIB with the extra_disable_adlib key.
                PreferenceSwitchItem(
                    title = addTitleDisableAdlib,
                    summary = addSummaryDisableAdlib,
                    checked = curDisableAdlib,
                    enabled = canDisableAdlib,
                    onCheckedChange = {
                        curDisableAdlib = it
                        AppController.prefs.putBoolean(activity.getString(R.string.key_disable_adlib), it)
                        AppController.updateRemoteUserDBValue("addvalue", "prefDisableAdlib", it.toString())
                        AppController.sendServiceIntentAction(
                            "com.galralor.theplug.ACTION_UPDATE_ADLIB",
                            "extra_disable_adlib",
                            it
                        )
                    }
                )

                // Adlib selection dialog trigger
                val curAdlibRaw = AppController.prefs.getString(activity.getString(R.string.key_adlib)) ?: "0"
                // curAdlibRaw is not state: it is re-read from prefs on each recomposition.
                // Closing the dialog after a pick recomposes the screen, and that is how the
                // summary and the highlighted row pick up the new key. A stored key missing from
                // the map, such as "9", shows "Random / Default".
                val curAdlibName = adlibStringsArray[curAdlibRaw] ?: "Random / Default"

                PreferenceClickItem(
                    title = activity.getString(R.string.title_adlib),
                    summary = curAdlibName,
                    onClick = { showAdlibDialog = true }
                )

                // The dialog is composed only while the flag is true; tapping outside or pressing
                // OK closes it without saving anything.
                if (showAdlibDialog) {
                    AlertDialog(
                        onDismissRequest = { showAdlibDialog = false },
                        title = { Text(activity.getString(R.string.title_adlib), color = Color.White) },
                        text = {
                            Column(modifier = Modifier.fillMaxWidth()) {
                                // One clickable row per map entry, in insertion order, each
                                // carrying its preference key.
                                adlibStringsArray.forEach { (key, name) ->
                                    Row(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .clickable {
                                                // Save the choice and play a preview of the selected adlib
                                                AppController.prefs.putString(activity.getString(R.string.key_adlib), key)

                                                // The try covers only the preview. The remote
                                                // update, service intent and dialog close below
                                                // still run if creating or starting the player
                                                // throws.
                                                try {
                                                    // The previous preview is released before a new one
                                                    // is assigned, so picking again stops and frees the
                                                    // clip that was playing.
                                                    mediaPlayerPreview?.release()
                                                    // Keys are compared with string resource values, not
                                                    // literal digits. Any key matching none of the five
                                                    // resources, including the "0" entry unless a
                                                    // resource equals it, falls to the random branch.
                                                    mediaPlayerPreview = when (key) {
                                                        activity.getString(R.string.val_1_chibuzor) -> MediaPlayer.create(activity as Context, R.raw.chibuzor)
                                                        activity.getString(R.string.val_2_eay) -> MediaPlayer.create(activity as Context, R.raw.eay)
                                                        activity.getString(R.string.val_3_martha) -> MediaPlayer.create(activity as Context, R.raw.martha1)
                                                        activity.getString(R.string.val_4_temi) -> MediaPlayer.create(activity as Context, R.raw.temi1)
                                                        activity.getString(R.string.val_5_flourish) -> MediaPlayer.create(activity as Context, R.raw.flourish)
                                                        else -> {
                                                            // A fresh Random picks an index from 0 to 4; for
                                                            // example, nextInt(5) returning 2 plays the third
                                                            // clip in this array.
                                                            val randomList = intArrayOf(R.raw.flourish, R.raw.temi1, R.raw.martha1, R.raw.chibuzor, R.raw.eay)
                                                            MediaPlayer.create(activity as Context, randomList[Random().nextInt(randomList.size)])
                                                        }
                                                    }
                                                    // MediaPlayer.create returns null when it cannot
                                                    // create the player, so the let skips playback;
                                                    // otherwise both channels are set to full volume
                                                    // before starting.
                                                    mediaPlayerPreview?.let {
                                                        it.setVolume(1f, 1f)
                                                        it.start()
                                                    }
                                                } catch (e: Exception) {
                                                    ThePlugLog.e("SettingsCompose", "Preview Playback Error: $e")
                                                }

                                                // The same raw key string goes to the remote store
                                                // and to the service, after the local prefs write at
                                                // the top of this handler.
                                                AppController.updateRemoteUserDBValue("addvalue", "prefAdlib", key)
                                                AppController.sendServiceIntentAction(
                                                    "com.galralor.theplug.ACTION_CHANGE_ADLIB_SELECTION",
                                                    "extra_selected_adlib_string",
                                                    key
                                                )
                                                // Closing here triggers the recomposition that
                                                // re-reads curAdlibRaw.
                                                showAdlibDialog = false
                                            }
                                            .padding(horizontal = 8.dp, vertical = 12.dp),
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        // The row whose key equals the value read at this
                                        // composition is drawn in the accent color; all others are
                                        // white.
                                        Text(
                                            text = name,
                                            color = if (curAdlibRaw == key) Color(0xFF00D2FF) else Color.White,
                                            fontSize = 16.sp
                                        )
                                    }
                                }
                            }
                        },
                        confirmButton = {
                            TextButton(onClick = { showAdlibDialog = false }) {
                                // OK only closes the dialog; choosing a row is what saves.
                                Text("OK")
                            }
                        },
                        containerColor = Color(0xFF1E1E1E)
                    )
                }

                // Album Display Order Configuration
                val curAlbumOrderKey = AppController.prefs.getString(activity.getString(R.string.key_album_display_order)) ?: "0"
                // A stored key missing from the map shows "Standard". Like the adlib summary, this
                // is re-read from prefs on each recomposition.
                val curAlbumOrderName = orderStringsArray[curAlbumOrderKey] ?: "Standard"

                // A disabled row ignores clicks, so users without premium cannot open the order
                // dialog.
                PreferenceClickItem(
                    title = activity.getString(R.string.title_album_display_order) + if (!isPremium) dotString else "",
                    summary = curAlbumOrderName,
                    enabled = isPremium,
                    onClick = { showAlbumOrderDialog = true }
                )

                // The rows follow orderStringsArray's insertion order, "0" first.
                if (showAlbumOrderDialog) {
                    AlertDialog(
                        onDismissRequest = { showAlbumOrderDialog = false },
                        title = { Text(activity.getString(R.string.title_album_display_order), color = Color.White, fontSize = 18.sp) },
                        text = {
                            Column(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                                orderStringsArray.forEach { (key, name) ->
                                    Row(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .clickable {
                                                // Unlike the adlib picker, no service action is
                                                // sent. The choice is saved locally and remotely and
                                                // flagged through applySettingsRestart.
                                                AppController.prefs.putString(activity.getString(R.string.key_album_display_order), key)
                                                AppController.updateRemoteUserDBValue("addvalue", "prefAlbumDisplayOrder", key)
                                                AppController.applySettingsRestart = true
                                                showAlbumOrderDialog = false
                                            }
                                            .padding(horizontal = 8.dp, vertical = 14.dp),
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        // The highlight compares against curAlbumOrderKey as read
                                        // at this composition.
                                        Text(
                                            text = name,
                                            color = if (curAlbumOrderKey == key) Color(0xFF00D2FF) else Color.White,
                                            fontSize = 16.sp
                                        )
                                    }
                                }
                            }
                        },
                        confirmButton = {
                            TextButton(onClick = { showAlbumOrderDialog = false }) {
                                Text("OK")
                            }
                        },
                        containerColor = Color(0xFF1E1E1E)
                    )
                }

                HorizontalDivider(Modifier, thickness = 0.5.dp, color = Color.DarkGray)

                // -----------------------------------------------
                // About & System Preferences Category
                // -----------------------------------------------
                Text(
                    text = "About & System",
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold
                )

                // The summary puts the app version on the first line and the codename strings on
                // the second. Tapping the row opens the EULA dialog.
                PreferenceClickItem(
                    title = "Version Details",
                    summary = "${AppController.appVersion}\n${activity.getString(R.string.title_version_codename)}${activity.getString(R.string.dot_separator)}Hackney",
                    onClick = { showEula = true }
                )

                PreferenceClickItem(
                    title = "Change Log",
                    summary = "View release revision descriptions",
                    onClick = { showChangeLog = true }
                )

                PreferenceClickItem(
                    title = "Privacy Policy Statement",
                    summary = "Read data security statements",
                    onClick = { showPrivacy = true }
                )

                // The update check runs only when AppController reports a network connection, and
                // passes the manual_key string to checkUpdate.
                PreferenceClickItem(
                    title = "Check For Update",
                    summary = "Check remote server for new release",
                    onClick = {
                        if (AppController.isNetworkConnected()) {
                            AppController.checkUpdate(activity, activity.getString(R.string.manual_key))
                        } else {
                            // Without a network the row only shows a short toast and makes no
                            // request.
                            AppController.showToastShort(activity.getString(R.string.network_a_must))
                        }
                    }
                )

                PreferenceClickItem(
                    title = "Send App Feedback",
                    summary = "Report issues or improvement to app developer",
                    onClick = { showFeedback = true }
                )

                // Hands the activity as a Context to AppController.emailSupport.
                PreferenceClickItem(
                    title = "Email Support",
                    summary = "Contact support for queries or get help",
                    onClick = { AppController.emailSupport(activity as Context) }
                )

                PreferenceClickItem(
                    title = "Donation",
                    summary = "Make donation to support app development",
                    onClick = { AppController.launchDonateActivity(activity) }
                )

                // The row only raises the flag; the actual clearing happens in the confirmation
                // dialog after the Scaffold.
                PreferenceClickItem(
                    title = "Clear Application Data",
                    summary = "Delete and reset all app settings",
                    color = Color.Red,
                    onClick = { showClearDialog = true }
                )
            }
        }
    )

    // Popup dialogs shown over the settings screen
    if (showChangeLog) {
        // These popups are composed outside the Scaffold, each controlled by its own flag and
        // reset by its own dismiss callback.
        AppChangeLogComposeDialog(onDismiss = { showChangeLog = false })
    }
    if (showFeedback) {
        AppFeedbackComposeDialog(onDismiss = { showFeedback = false })
    }
    if (showEula) {
        AppEulaComposeDialog(onDismiss = { showEula = false })
    }
    if (showPrivacy) {
        PrivacyStatementComposeDialog(onDismissRequest = { showPrivacy = false })
    }

    // Clear data confirmation
    if (showClearDialog) {
        // AppController.clearApplicationData runs only from the confirm button, after the flag is
        // cleared. Dismissing or pressing the no button only hides the dialog.
        AlertDialog(
            onDismissRequest = { showClearDialog = false },
            title = { Text(activity.getString(R.string.app_name)) },
            text = { Text(activity.getString(R.string.clear_settings_message)) },
            confirmButton = {
                TextButton(onClick = {
                    showClearDialog = false
                    AppController.clearApplicationData(activity)
                }) {
                    Text(activity.getString(R.string.alert_clear_data), color = Color.Red)
                }
            },
            dismissButton = {
                TextButton(onClick = { showClearDialog = false }) {
                    Text(activity.getString(R.string.alert_dialog_no))
                }
            }
        )
    }
}

/**
 * Puts the title and summary on the left and a Switch on the right. When enabled is false, only
 * the title turns gray, the summary stays light gray, and the Switch does not call
 * onCheckedChange.
 */
@Composable
fun PreferenceSwitchItem(
    title: String,
    summary: String,
    checked: Boolean,
    enabled: Boolean = true,
    onCheckedChange: (Boolean) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // weight(1f) gives the text all the width the Switch leaves free, so long summaries wrap
        // instead of pushing the Switch aside; the end padding keeps the two 16dp apart.
        Column(modifier = Modifier.weight(1f).padding(end = 16.dp)) {
            Text(
                text = title,
                color = if (enabled) Color.White else Color.Gray,
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.Medium
            )
            Spacer(modifier = Modifier.height(2.dp))
            Text(
                text = summary,
                color = Color.LightGray,
                style = MaterialTheme.typography.bodySmall
            )
        }
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            enabled = enabled
        )
    }
}

/**
 * A full-width clickable row with a title and an optional summary. When disabled, the row ignores
 * clicks and both texts turn dark gray, overriding color. The color parameter affects only the
 * title, so the red clear-data row keeps a gray summary.
 */
@Composable
fun PreferenceClickItem(
    title: String,
    summary: String,
    enabled: Boolean = true,
    color: Color = Color.White,
    onClick: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, onClick = onClick)
            .padding(vertical = 8.dp)
    ) {
        Text(
            text = title,
            color = if (enabled) color else Color.DarkGray,
            style = MaterialTheme.typography.bodyLarge,
            fontWeight = FontWeight.Medium
        )
        // An empty summary drops both the spacer and the summary text, leaving only the title.
        if (summary.isNotEmpty()) {
            Spacer(modifier = Modifier.height(2.dp))
            Text(
                text = summary,
                color = if (enabled) Color.Gray else Color.DarkGray,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
