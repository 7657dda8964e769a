/*
 * Renders one song as a clickable card row whose look depends on whether the song is playing,
 * downloaded, or in the current user's playlist. Download state is collected from the view model's
 * downloadedSongIds, so the row recomposes when that flow emits a new set. Login state and the
 * user id are read from AppController on each composition. Taps, favourite presses and both menu
 * entries are passed up to the caller's callbacks, while a long press goes straight to
 * AppController.offlineSong with the activity and a scope bound to this composition. The menu's
 * open flag is local to the row and is cleared before either menu callback runs.
 */
package com.galralor.theplug.model

import androidx.activity.ComponentActivity
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.galralor.theplug.R
import com.galralor.theplug.app.AppController
import com.galralor.theplug.player.PlayerViewModel

/**
 * 单首歌曲 Composable 组件。
 * - 显示序号、标题、歌手、时长
 * - 支持点击、长按（离线保存）、收藏、下载、添加到播放列表。
 * - 播放中的歌曲高亮显示
 * - 通过右侧更多菜单提供更多选项。
 *
 * @param viewModel 播放控制 ViewModel
 * @param song 歌曲数据对象
 * @param index 当前歌曲在列表中的索引位置
 * @param isPlaying 是否正在播放该歌曲，用于显示高亮状态
 * @param onSongClick 点击回调函数
 * @param onDownloadClick 下载回调函数，用于处理歌曲下载逻辑
 * @param onFavoriteClick 收藏回调函数，用于处理收藏操作
 * @param onAddToPlaylist 添加到播放列表回调函数
 *
 */
@Composable
fun SongItem(
    viewModel: PlayerViewModel,
    song: Song,
    index: Int,
    isPlaying: Boolean,
    onSongClick: () -> Unit,
    onDownloadClick: () -> Unit,
    onFavoriteClick: () -> Unit,
    onAddToPlaylist: () -> Unit
){
    /*
    * 菜单是否展开
    * true 展开，false 关闭
    */
    var menuExpanded by remember { mutableStateOf(false) }
    /* 获取有效的上下文，用于后续调用活动等功能 */
    val context = LocalContext.current
    /* 强制转换为 ComponentActivity */
    val activity = context as ComponentActivity
    /* 与组合生命周期绑定的协程作用域 */
    val scope = rememberCoroutineScope()
    /* 触觉反馈 */
    val haptic = LocalHapticFeedback.current
    /* 已下载歌曲的 ID 集合 */
    val downloadIds by viewModel.downloadedSongIds.collectAsState()
    // Membership is tested by song.id. The result drives both the heart icon choice below and that
    // icon's green tint.
    val isDownloaded = downloadIds.contains(song.id)
    /* 颜色定义 */
    val DarkBackground = Color(0xFF121212)
    // Read from the theme on each composition. It is also the key of the remember below, so
    // highlightColor is only recomputed when the theme's primary colour changes.
    val primaryColor = MaterialTheme.colorScheme.primary
    /* 歌曲项背景颜色动画 */
    /* 正在播放时的高亮颜色 */
    val highlightColor = remember(primaryColor) {
        // Blends primary at 10% alpha over the dark base, giving an opaque colour. For example, a
        // pure red primary gives red 1·0.1 + 0.07·0.9 ≈ 0.16 (0x2A), and green and blue 0.07·0.9 ≈
        // 0x10, so about 0xFF2A1010.
        primaryColor.copy(alpha = 0.1f).compositeOver(DarkBackground)
    }
    // Animates between the two targets whenever isPlaying flips, so a row fades in and out of the
    // highlight instead of switching at once. The label only names the animation for tooling.
    val backgroundColor by animateColorAsState(
        targetValue = if (isPlaying) {
            // Only the currently playing row gets the tinted background.
            highlightColor
        } else {
            // Every other row keeps the plain dark base.
            DarkBackground
        },
        label = "colorAnimation"
    )
    /* 当前用户的登录状态 */
    val isLoggined =  AppController.userRepository.isLoggedIn()

    /*
    * 收藏图标
    * - 已在当前用户播放列表中的歌曲显示白心（ic_heart_box_white）
    * - 已下载的显示白心（ic_heart_white）
    * - 其余显示灰色空心（ic_heart_outline_grey）
    */
    val favoriteIcon =  when {
        (isLoggined && song.playlist_user_id.contains(AppController.user.uniqueId))  -> R.drawable.ic_heart_box_white /* 已收藏 */
        // The order of branches matters. A logged-in user whose uniqueId is in playlist_user_id
        // gets the boxed heart even if the song is downloaded; the plain white heart shows only
        // when that first test fails. Because && short-circuits, AppController.user is read only
        // when isLoggedIn() returned true.
        isDownloaded -> R.drawable.ic_heart_white /* 已下载 */
        else -> R.drawable.ic_heart_outline_grey /* 未下载 */
    }
    /* Composable ui 组件 */
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 4.dp)
            .combinedClickable(
                onClick = onSongClick,
                onLongClick = {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    AppController.offlineSong(activity, scope, song)
                }
            ),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = backgroundColor)
    ) {
        // 横向排列
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 歌曲序号或播放指示器
            Box(
                modifier = Modifier.width(30.dp),
                contentAlignment = Alignment.Center
            ) {
                // The playing row swaps its number for a note icon tinted with primary, so each
                // row shows either the icon or the number, never both.
                if (isPlaying) {
                    // 显示播放指示器（音符图标）
                    Icon(
                        painter = painterResource(id = R.drawable.notification_icon),
                        contentDescription = "Playing",
                        modifier = Modifier.size(18.dp),
                        tint = MaterialTheme.colorScheme.primary
                    )
                } else {
                    // 显示序号（格式化为两位数，如 01, 02, ..., 10, ...）
                    val displayNumber = if (song.num < 10) {
                        "0${song.num}"
                    } else {
                        // Values of 10 and above print as they are, while smaller values get a
                        // leading zero, e.g. 7 becomes "07" and 12 stays "12". The number comes
                        // from song.num, not from the index parameter.
                        song.num.toString()
                    }
                    // Gray small text keeps the number visually quieter than the title beside it.
                    Text(
                        text = displayNumber,
                        color = Color.Gray,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            // The fixed 30dp slot plus this 12dp gap keep titles lined up across rows, whether the
            // slot holds a one-digit number, a long number or the icon.
            Spacer(modifier = Modifier.width(12.dp))
            // 歌曲信息列
            Column(
                modifier = Modifier
                    .weight(1f)
                    .align(Alignment.CenterVertically),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // 歌曲标题
                Text(
                    text = song.name,
                    color = if (isPlaying) MaterialTheme.colorScheme.primary else Color.White,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.titleMedium
                )
                // A small gap separates the title line from the artist line. Both are limited to
                // one line and cut with an ellipsis.
                Spacer(modifier = Modifier.height(2.dp))
                // 艺术家名称
                Text(
                    text = song.artist_name,
                    color = Color.LightGray,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            // 右侧时长和菜单按钮
            Spacer(modifier = Modifier.width(8.dp))
            // Trailing group of duration, favourite button and more menu, spaced 8dp apart. These
            // take their natural width, and the info column's weight(1f) takes the rest, so long
            // titles are ellipsized rather than pushing this group off screen.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // 歌曲时长
                Text(
                    text = AppController.formatDurationInt(song.length, "SongItem").toString(),
                    color = Color.Gray,
                    style = MaterialTheme.typography.bodyMedium
                )

                // The button only forwards to onFavoriteClick. The icon changes only when the
                // caller updates the song's playlist_user_id, the login state, or the downloaded
                // set.
                IconButton(
                    onClick = { onFavoriteClick() },
                    modifier = Modifier.size(32.dp)
                ) {
                    // The green tint follows isDownloaded alone, so a downloaded song is tinted
                    // green even when the first branch picked the boxed heart. Otherwise
                    // Unspecified draws the drawable in its own colours.
                    Icon(
                        painter = painterResource(id = favoriteIcon),
                        contentDescription = null,
                        modifier = Modifier.size(22.dp),
                        tint =  if (isDownloaded) Color.Green else Color.Unspecified
                    )
                }
                // 显示更多选项的下拉菜单
                Box(contentAlignment = Alignment.TopStart) {
                    // 更多按钮
                    IconButton(
                        onClick = { menuExpanded = true },
                        modifier = Modifier.size(32.dp)
                    ) {
                        // Unspecified tint keeps the drawable's own colours. Wrapping the button
                        // in a Box anchors the DropdownMenu beneath it to this button's position.
                        Icon(
                            painter = painterResource(id = R.drawable.ic_more_vert_24),
                            contentDescription = "More options",
                            modifier = Modifier.size(22.dp),
                            tint = Color.Unspecified
                        )
                    }
                    // 下拉菜单
                    DropdownMenu(
                        expanded = menuExpanded,
                        onDismissRequest = { menuExpanded = false },
                        modifier = Modifier.background(Color(0xFF1E1E1E))
                    ) {
                        // 下载歌曲
                        DropdownMenuItem(
                            text = {
                                Text(text = "Download", color = Color.White)
                            },
                            onClick = {
                                menuExpanded = false
                                onDownloadClick()
                            },
                            leadingIcon = {
                                Icon(
                                    painter = painterResource(id = R.drawable.ic_heart_white),
                                    contentDescription = null,
                                    tint = Color.White
                                )
                            }
                        )
                        // 将歌曲添加到列表
                        DropdownMenuItem(
                            text = {
                                Text(text = "Add to Playlist", color = Color.White)
                            },
                            onClick = {
                                menuExpanded = false
                                onAddToPlaylist()
                            },
                            leadingIcon = {
                                Icon(
                                    painter = painterResource(id = R.drawable.ic_heart_box_white),
                                    contentDescription = null,
                                    tint = Color.White
                                )
                            }
                        )
                    }
                }
            }
        }
    }
}
