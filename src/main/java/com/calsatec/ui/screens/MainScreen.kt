/*
 * Hosts the app's main tabbed screen and its bottom navigation. MainScreen keeps the chosen tab
 * index in saveable state and copies it one frame later into the index that actually picks the
 * page. It hands a set of shared MutableState holders to the page content so the pages and the
 * root can exchange state through them: the fullscreen flag, clear counters, pending prompt
 * strings and the image viewer request. While the viewer request is non-null, a fullscreen image
 * overlay is drawn over the page, and while the fullscreen flag is true the bottom bar is left
 * out. NeonBlockBar draws one NeonBlockItem per visible tab, and each item animates its scale,
 * opacity and label colour from its selected flag.
 */
package com.calsatec.ui.screens

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AudioFile
import androidx.compose.material.icons.filled.Create
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalTextToolbar
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calsatec.data.PreferencesManager
import com.calsatec.ui.components.DeletableTextToolbar
import com.calsatec.ui.theme.BackgroundPrimary
import com.calsatec.ui.theme.DarkBackground1
import com.calsatec.ui.theme.Purple800
import com.calsatec.ui.theme.TextSecondary
import com.calsatec.ui.theme.ThemeState

// tab 索引：0=图片  1=对话  2=视频  3=音频  4=短剧  5=账号

@Composable
fun MainScreen(
    prefsManager: PreferencesManager,
    shortDramaEnabled: Boolean = true,
    onLogout: () -> Unit = {}
) {
    // Kept with rememberSaveable so the chosen tab survives configuration changes, while the other
    // holders below use plain remember and start over.
    val selectedTabState = rememberSaveable { mutableStateOf(0) }
    var selectedTab by selectedTabState
    // 实际显示的页面：在 selectedTab 变化后的下一帧才跟随更新
    val displayedTabState = remember { mutableStateOf(selectedTab) }
    // Not saveable, but it starts equal to the already restored selectedTab, so the first run of
    // the effect has no frame to wait for.
    var displayedTab by displayedTabState
    // When true, the Scaffold omits the bottom bar; this holder is shared with the page content
    // and the viewer callbacks.
    val isFullscreenState = remember { mutableStateOf(false) }
    var isFullscreen by isFullscreenState
    // These holders live above the keyed page, so their values outlive tab switches. They are
    // passed down as holders rather than values so the receiving code can both read and write
    // them.
    val chatClearTriggerState = remember { mutableStateOf(0) }
    val imageClearTriggerState = remember { mutableStateOf(0) }
    val pendingChatImagePromptState = remember { mutableStateOf("") }
    val pendingChatVideoPromptState = remember { mutableStateOf("") }
    // A non-null request makes the root draw FullscreenImageOverlay above the page; null removes
    // it.
    val rootViewerRequestState = remember { mutableStateOf<FullscreenImageViewerRequest?>(null) }
    var rootViewerRequest by rootViewerRequestState
    // Stores each tab's rememberSaveable state under its index, so returning to a tab restores it
    // even though key() throws its composition away.
    val stateHolder = rememberSaveableStateHolder()
    // Read here during composition because the effect below runs outside composition.
    val textToolbar = LocalTextToolbar.current

    // 切换 tab 时立即隐藏文本选择悬浮菜单
    LaunchedEffect(selectedTab) {
        // Tab 4 is hidden when short drama is off, so a selection of 4, for example a restored
        // one, becomes 5, the account tab. Writing selectedTab restarts this effect, which then
        // runs again with 5.
        if (!shortDramaEnabled && selectedTab == 4) selectedTab = 5
        (textToolbar as? DeletableTextToolbar)?.dismissImmediately()
            ?: textToolbar.hide()
        // The page swap waits one frame: withFrameNanos suspends until the next frame. For
        // example, tapping tab 2 while on tab 0 makes the bar highlight tab 2 in frame N while tab
        // 0's page still shows, and displayedTab becomes 2 in frame N+1.
        if (displayedTab != selectedTab) {
            withFrameNanos { }
            displayedTab = selectedTab
        }
    }

    // Zero contentWindowInsets means the Scaffold adds no system-bar padding of its own, so
    // paddingValues only reserves room for the bottom bar.
    Scaffold(
        bottomBar = {
            if (!isFullscreen) {
                // The bar receives the raw selectedTab, so its highlight moves a frame before the
                // page does.
                NeonBlockBar(
                    selectedTab = selectedTab,
                    shortDramaEnabled = shortDramaEnabled,
                    onTabSelected = { selectedTab = it }
                )
            }
        },
        containerColor = BackgroundPrimary,
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { paddingValues ->
        Box(modifier = Modifier.fillMaxSize()) {
            // Consuming paddingValues keeps pages that apply window insets themselves from adding
            // that space a second time.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues)
                    .consumeWindowInsets(paddingValues)
            ) {
                // When displayedTab changes, key() disposes the old page. Because
                // SaveableStateProvider is keyed by the same index, saveable state is kept and
                // plain remember state is lost.
                key(displayedTab) {
                    stateHolder.SaveableStateProvider(displayedTab) {
                        // The call builds a composable function value from the shared holders, and
                        // the trailing () invokes it right away.
                        MainScreenToolbarContent(
                            prefsManager = prefsManager,
                            pendingChatImagePromptState = pendingChatImagePromptState,
                            isFullscreenState = isFullscreenState,
                            rootViewerRequestState = rootViewerRequestState,
                            selectedTabState = selectedTabState,
                            shortDramaEnabled = shortDramaEnabled,
                            pendingChatVideoPromptState = pendingChatVideoPromptState,
                            chatClearTriggerState = chatClearTriggerState,
                            imageClearTriggerState = imageClearTriggerState,
                            onLogout = onLogout,
                            displayedTabState = displayedTabState,
                        )()
                    }
                }
            }

            // Placed after the page Box in the same full-size Box, so the overlay layers on top of
            // the page. Each callback gets the request together with the holders it may update,
            // and page changes pass setters for the request and the fullscreen flag.
            rootViewerRequest?.let { request ->
                FullscreenImageOverlay(
                    request = request,
                    onDismiss = FullscreenDismissCallback(request, rootViewerRequestState, isFullscreenState),
                    onDeleteImage = FullscreenDeleteCallback(request, rootViewerRequestState, isFullscreenState),
                    onPageChanged = { index ->
                        onFullscreenImageViewerPage(request, { rootViewerRequest = it }, { isFullscreen = it }, index)
                    },
                    onSaveImage = request.onSaveImage,
                    onCurrentImageChanged = request.onCurrentImageChanged
                )
            }
        }
    }
}

// ================================================================
// 底部块状导航
// ================================================================

private val NavTabColors = listOf(
    Color(0xFF3478F6),
    Color(0xFF3478F6),
    Color(0xFF3478F6),
    Color(0xFF3478F6),
    Color(0xFF3478F6),
)

/**
 * Light-theme colour that the bar's background gradient ends in.
 */
private val LightNavBar = Color(0xFFF0F3F7)

// 每个 tab 的渐变色对
private val BlockGrad = listOf(
    listOf(Color(0xFF3478F6), Color(0xFF245FDB)),
    listOf(Color(0xFF3478F6), Color(0xFF245FDB)),
    listOf(Color(0xFF3478F6), Color(0xFF245FDB)),
    listOf(Color(0xFF3478F6), Color(0xFF245FDB)),
    listOf(Color(0xFF3478F6), Color(0xFF245FDB)),
)

// 每个 tab 的选中描边色
private val BlockAccent = listOf(
    Color(0xFF76A7FF), Color(0xFF76A7FF), Color(0xFF76A7FF), Color(0xFF76A7FF), Color(0xFF76A7FF),
)


/**
 * 底部块状导航。
 * 未选中：缩小 + 变淡；选中：放大 + 全亮 + 描边 + 外发光。
 */
@Composable
fun NeonBlockBar(selectedTab: Int, shortDramaEnabled: Boolean = true, onTabSelected: (Int) -> Unit) {
    // Theme is read on each composition of the bar; it picks the background gradient's end
    // colours.
    val light = ThemeState.isLight()
    // The background fades from transparent at the top edge to the theme's bar colour at the
    // bottom.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(80.dp)
            .background(
                Brush.verticalGradient(
                    if (light) listOf(Color.Transparent, LightNavBar.copy(alpha = 0.92f), LightNavBar)
                    else listOf(Color.Transparent, DarkBackground1.copy(alpha = 0.94f), DarkBackground1)
                )
            )
    ) {
        // 顶部分隔线
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .align(Alignment.TopCenter)
                .background(
                    Brush.horizontalGradient(
                        listOf(
                            Color.Transparent,
                            Color(0xFF76A7FF).copy(alpha = 0.22f),
                            Color(0xFF76A7FF).copy(alpha = 0.42f),
                            Color(0xFF76A7FF).copy(alpha = 0.22f),
                            Color.Transparent,
                        )
                    )
                )
        )
        // 底部光线
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(2.dp)
                .align(Alignment.BottomCenter)
                .background(
                    Brush.horizontalGradient(
                        listOf(
                            Color.Transparent,
                            Color(0xFF60A5FA).copy(alpha = 0.55f),
                            Color(0xFF76A7FF).copy(alpha = 0.4f),
                            Color.Transparent,
                        )
                    )
                )
        )

        // SpaceEvenly spreads the visible items across the bar, with 6dp of padding at each end.
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceEvenly,
        ) {
            // Positions in this list are the tab indices: item i reports i to onTabSelected and is
            // selected when selectedTab equals i.
            val icons = listOf(
                Icons.Filled.Create, Icons.Filled.Send, Icons.Default.PlayArrow,
                Icons.Filled.AudioFile, Icons.Filled.List, Icons.Filled.Person
            )
            // Labels line up with the icons by index and also serve as the icons' content
            // descriptions.
            val labels = listOf("图片", "对话", "视频", "音频", "短剧", "账号")
            val labelsWithoutDrama = listOf("图片", "对话", "视频", "短剧", "账号")
            // With short drama off, index 4 is skipped but later items keep their own index, so
            // the account item still reports 5, matching the redirect in MainScreen.
            icons.forEachIndexed { i, icon ->
                if (shortDramaEnabled || i != 4) {
                    // fill = false lets the weight shrink an item on a narrow bar without
                    // stretching it past its own size.
                    Box(modifier = Modifier.weight(1f, fill = false)) {
                    // BlockGrad and BlockAccent have five entries for six tabs, so index 5 gets
                    // the last entry through getOrElse.
                    NeonBlockItem(
                        icon = icon,
                        label = labels[i],
                        selected = selectedTab == i,
                        gradColors = BlockGrad.getOrElse(i) { BlockGrad.last() },
                        accent = BlockAccent.getOrElse(i) { BlockAccent.last() },
                        idleDelay = i * 870,
                        onClick = { onTabSelected(i) },
                    )
                    }
                }
            }
        }
    }
}

/**
 * Draws one tab button: layered rounded blocks in a 56dp stage, with a label below. The selected
 * flag drives scale, opacity, borders, glow and label style, and a tap calls onClick with no
 * ripple.
 */
@Composable
fun NeonBlockItem(
    icon: ImageVector,
    label: String,
    selected: Boolean,
    gradColors: List<Color>,
    accent: Color,
    idleDelay: Int,
    onClick: () -> Unit,
) {
    // A damping ratio of 0.5 makes the spring overshoot slightly when growing to 1.0, which gives
    // a bounce on selection; unselected items settle at 0.86.
    val itemScale by animateFloatAsState(
        targetValue = if (selected) 1.00f else 0.86f,
        animationSpec = spring(dampingRatio = 0.50f, stiffness = 1500f),
        label = "scale",
    )
    // The block only reads this value while selected, so in practice it shows as a 350ms fade from
    // 0.32 up to 1 when the item becomes selected.
    val itemAlpha by animateFloatAsState(
        targetValue = if (selected) 1.00f else 0.32f,
        animationSpec = tween(350),
        label = "alpha",
    )
    // Selection is checked before theme, giving four cases: selected light, selected dark,
    // unselected light and unselected dark.
    val labelColor by animateColorAsState(
        targetValue = when {
            selected && ThemeState.isLight() -> Purple800
            selected -> Color.White
            ThemeState.isLight() -> TextSecondary
            else -> Color(0xFF8A919D)
        },
        animationSpec = tween(350),
        label = "lbl",
    )
    // Remembered so the same source survives recomposition; with indication = null a tap draws no
    // ripple.
    val interaction = remember { MutableInteractionSource() }
    // The block and the glow share this shape, so they clip to the same outline.
    val shape = RoundedCornerShape(14.dp)

    // Each item is at most 70dp wide. On a narrow bar the row's weights shrink every item to an
    // equal share, and SpaceEvenly shares out whatever width remains.
    Box(
        modifier = Modifier
            .size(width = 70.dp, height = 80.dp)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // Children of this Box paint in order, so each later layer draws over the earlier
            // ones.
            Box(modifier = Modifier.size(56.dp), contentAlignment = Alignment.Center) {
                // 选中态外圈描边
                if (selected) {
                    // The outer ring fills the 56dp stage and is scaled by 1.06 to about 59.4dp,
                    // drawn at 32% opacity.
                    val accentShape = RoundedCornerShape(18.dp)
                    Box(
                        modifier = Modifier
                            .matchParentSize()
                            .scale(1.06f)
                            .alpha(0.32f)
                            .clip(accentShape)
                            .border(
                                width = 1.5.dp,
                                color = accent,
                                shape = accentShape,
                            )
                    )
                }

                // 选中方块描边
                if (selected) {
                    // A 48dp border with 15dp corners, drawn before the 50dp block.
                    Box(
                        modifier = Modifier
                            .size(48.dp)
                            .alpha(0.85f)
                            .border(
                                width = 1.5.dp,
                                color = accent,
                                shape = RoundedCornerShape(15.dp),
                            )
                    )
                }

                // Unselected blocks use a fixed opacity of 0.62 on light and 0.38 on dark. On
                // deselection the opacity therefore jumps straight there while the scale still
                // animates down.
                Box(
                    modifier = Modifier
                        .size(50.dp)
                        .scale(itemScale)
                        .alpha(if (selected) itemAlpha else if (ThemeState.isLight()) 0.62f else 0.38f)
                        .clip(shape)
                        .background(Brush.linearGradient(gradColors)),
                    contentAlignment = Alignment.Center,
                ) {
                    // A white sheen from 22% at the top to transparent at the bottom, clipped by
                    // the block's rounded shape.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(
                                Brush.verticalGradient(
                                    listOf(
                                        Color.White.copy(alpha = 0.22f),
                                        Color.Transparent,
                                    )
                                )
                            )
                    )
                    // The icon stays white in every state; only the block's opacity and scale
                    // change it.
                    Icon(
                        imageVector = icon,
                        contentDescription = label,
                        modifier = Modifier.size(26.dp),
                        tint = Color.White,
                    )
                }
                // 选中方块外发光
                if (selected) {
                    // The glow uses the same size, scale and shape as the block so it stays
                    // aligned during the spring. Being drawn last, it tints over the icon as well.
                    Box(
                        modifier = Modifier
                            .size(50.dp)
                            .scale(itemScale)
                            .clip(shape)
                            .background(
                                Brush.radialGradient(
                                    listOf(accent.copy(alpha = 0.18f), Color.Transparent)
                                )
                            )
                    )
                }
            }

            // A small fixed gap keeps the label close under the 56dp stage inside the 80dp-tall
            // item.
            Spacer(modifier = Modifier.height(2.dp))

            // Besides the animated colour, the label turns bold when selected; the weight changes
            // at once rather than animating.
            Text(
                text = label,
                color = labelColor,
                fontSize = 12.5.sp,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                letterSpacing = 0.6.sp,
            )

        }
    }
}


/**
 * 与 [NeonBlockBar] 相同，不显示短剧 tab。
 */
@Composable
fun FlowingPhantomBar(selectedTab: Int, onTabSelected: (Int) -> Unit) =
    NeonBlockBar(selectedTab, false, onTabSelected)

/**
 * 与 [NeonBlockBar] 相同，不显示短剧 tab。
 */
@Composable
fun ModernBottomBar(selectedTab: Int, onTabSelected: (Int) -> Unit) =
    NeonBlockBar(selectedTab, false, onTabSelected)
