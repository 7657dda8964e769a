package com.galralor.theplug.activity

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DrawerState
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.galralor.theplug.R
import com.galralor.theplug.cast.ChromecastButton
import com.galralor.theplug.utility.ConnectivityReceiver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity(), ConnectivityReceiver.ConnectivityReceiverListener {

    // Top bar title: the search field while search is open, otherwise the app name.
    @Composable private fun SearchField(
        requester: FocusRequester,
        state: SoftwareKeyboardController?,
        context: MainActivity,
        open: MutableState<Boolean>,
        query: MutableState<String>,
    ) {
        if (!isSearchOpen(open)) {
            Text(context.getString(R.string.app_name), fontWeight = FontWeight.Bold)
            return
        }
        val colors = TextFieldDefaults.colors(
            focusedContainerColor = Color.Transparent,
            unfocusedContainerColor = Color.Transparent,
            disabledContainerColor = Color.Transparent,
            cursorColor = Color.White,
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent,
        )
        TextField(
            value = readQuery(query), onValueChange = { setQuery(query, it) },
            modifier = Modifier.fillMaxWidth().focusRequester(requester),
            placeholder = { searchPlaceholder() }, singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { onSearchAction(state, context, query, open, this) }),
            colors = colors,
        )
    }

    private fun onSearchAction(
        state: SoftwareKeyboardController?,
        context: MainActivity,
        query: MutableState<String>,
        open: MutableState<Boolean>,
        scope: KeyboardActionScope,
    ) {
        // A blank or whitespace-only query does nothing, so search stays open and the keyboard
        // stays up.
        if (readQuery(query).isBlank()) return
        setSearchOpen(open, false); state?.hide()
        // The query travels to SearchActivity under the "query" extra, read before the clear
        // below.
        context.startActivity(Intent(context, SearchActivity::class.java)
            .putExtra("query", readQuery(query)))
        // Cleared only after the intent is built, so the extra keeps the typed text while the next
        // search starts empty.
        setQuery(query, "")
    }

    @Composable private fun RowScope.searchNavIcon(
        state: SoftwareKeyboardController?,
        open: MutableState<Boolean>,
        query: MutableState<String>,
    ) {
        if (isSearchOpen(open))
            IconButton(onClick = { closeSearch(state, query, open) }) { closeIcon() }
        else {
            // The cast button shows only while search is closed, leaving the bar to the close icon
            // during search.
            ChromecastButton(modifier = Modifier.padding(end = 8.dp).size(24.dp))
            IconButton(onClick = { setSearchOpen(open, true) }) { menuIcon() }
        }
    }

    private fun closeSearch(
        state: SoftwareKeyboardController?,
        query: MutableState<String>,
        open: MutableState<Boolean>,
    ) {
        // Cancelling also drops the typed text, so reopening never shows a stale query.
        setQuery(query, ""); setSearchOpen(open, false); state?.hide()
    }

    private fun openDrawer(scope: CoroutineScope, state: DrawerState) {
        // DrawerState.open() suspends until the animation ends, so it runs in the given scope and
        // this returns at once.
        scope.launch { state.open() }
    }

    private fun pagerScroll0(scope: CoroutineScope, state: PagerState) {
        // animateScrollToPage suspends, so it is launched in the given scope and this returns at
        // once. The other two helpers do the same for pages 1 and 2.
        scope.launch { state.animateScrollToPage(0) }
    }

    private fun pagerScroll1(scope: CoroutineScope, state: PagerState) {
        scope.launch { state.animateScrollToPage(1) }
    }

    private fun pagerScroll2(scope: CoroutineScope, state: PagerState) {
        scope.launch { state.animateScrollToPage(2) }
    }

}
