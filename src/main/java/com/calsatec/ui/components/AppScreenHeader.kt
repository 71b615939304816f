/*
 * Composable header bar for an app screen with a title, a subtitle and a row of action slots on
 * the right. A single `visible` flag starts false and is set true once after the first
 * composition. That one change drives three animations: the bottom divider's reveal, the title
 * slide-in and the delayed subtitle fade-in. The background gradient's top colour is chosen from
 * `ThemeState.isLight()` each time the header composes.
 */
package com.calsatec.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsatec.ui.theme.DarkBackground1
import com.calsatec.ui.theme.Purple700
import com.calsatec.ui.theme.Purple800
import com.calsatec.ui.theme.TextPrimary
import com.calsatec.ui.theme.TextTertiary
import com.calsatec.ui.theme.ThemeState

/**
 * 统一页面头部组件
 * 渐变导航底色 + 双色渐变分割线 + 入场动画（标题下滑+淡入，副标题延迟渐现）
 *
 * @param title 页面标题
 * @param subtitle 副标题（简短描述页面功能，支持多行自动换行）
 * @param subtitleMaxLines 副标题最大行数（默认不限制，会自动换行）
 * @param trailingActions 标题右侧额外操作按钮（与 actions 同级）
 * @param actions 右侧操作按钮
 * @param modifier Modifier
 */
@Composable
fun AppScreenHeader(
    title: String,
    subtitle: String,
    modifier: Modifier = Modifier,
    subtitleMaxLines: Int = Int.MAX_VALUE,
    trailingActions: (@Composable RowScope.() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {}
) {
    // 播放入场动画
    var visible by remember { mutableStateOf(false) }
    // `LaunchedEffect(Unit)` runs once each time the header enters composition, so the flip from
    // false to true happens after a first frame has been drawn hidden. Recompositions do not
    // replay the entrance, but leaving and re-entering composition does.
    LaunchedEffect(Unit) { visible = true }

    // 头部分割线动画进度（0→1，从中间向两端展开）
    val lineWidth by animateFloatAsState(
        targetValue = if (visible) 1f else 0f,
        animationSpec = tween(durationMillis = 600, easing = FastOutSlowInEasing),
        label = "lineWidth"
    )

    // The background and `drawBehind` come before `statusBarsPadding` and `padding`, so the
    // gradient and divider cover the full box, status bar area included. Only the content is
    // inset.
    Box(
        modifier
            .fillMaxWidth()
            .background(
                Brush.verticalGradient(
                    listOf(
                        if (!ThemeState.isLight()) Color(0xFF12151A) else Color(0xFFFDFEFF),
                        DarkBackground1
                    )
                )
            )
            .drawBehind {
                // The 1.5dp stroke is centred on `y`, which sits 1dp above the bottom edge, so the
                // line stays inside the box rather than being cut off.
                val y = size.height - 1.dp.toPx()
                // 渐变从中间向两端展开：Purple700→Purple800 双色渐变
                val gradientColors = listOf(
                    Purple700.copy(alpha = 0f),
                    Purple700,
                    Purple800,
                    Purple800.copy(alpha = 0f)
                )
                // 可见区域从中间两侧向外扩展
                val startX = size.width * (1f - lineWidth) / 2f
                // These bounds are symmetric about the centre. For example, with a width of 400
                // and `lineWidth` 0.5, `startX` is 100 and `endX` is 300. At 1 they are 0 and 400,
                // and at 0 both are 200.
                val endX = size.width * (1f - (1f - lineWidth) / 2f)
                // The stroke always spans the full width. Only the gradient window grows, and
                // outside `startX..endX` the default Clamp tile mode repeats the fully transparent
                // end colours, so those parts stay invisible.
                drawLine(
                    brush = Brush.horizontalGradient(
                        colors = gradientColors,
                        startX = startX,
                        endX = endX
                    ),
                    start = Offset(0f, y),
                    end = Offset(size.width, y),
                    strokeWidth = 1.5f.dp.toPx()
                )
            }
            .statusBarsPadding()
            .padding(start = 20.dp, top = 4.dp, end = 20.dp, bottom = 6.dp)
    ) {
        // `verticalAlignment` centres the action buttons against the combined height of the title
        // and subtitle.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // `weight(1f)` gives the text column all the width the action row does not take up, so
            // long titles wrap instead of pushing the actions off screen.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // 主标题 — 下滑 + 淡入
                AnimatedVisibility(
                    visible = visible,
                    enter = slideInVertically(
                        animationSpec = tween(durationMillis = 500, easing = FastOutSlowInEasing),
                        initialOffsetY = { -it }
                    ) + fadeIn(animationSpec = tween(durationMillis = 500))
                ) {
                    // The title sets no `maxLines`, so a long title wraps onto as many lines as it
                    // needs.
                    Text(
                        text = title,
                        color = TextPrimary,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                // 副标题 — 延迟渐现 + 下滑
                AnimatedVisibility(
                    visible = visible,
                    enter = fadeIn(animationSpec = tween(durationMillis = 600, delayMillis = 150)) +
                            slideInVertically(
                                animationSpec = tween(durationMillis = 600, delayMillis = 150),
                                initialOffsetY = { -it / 2 }
                            )
                ) {
                    // With the default `subtitleMaxLines` of `Int.MAX_VALUE`, the ellipsis never
                    // appears. It only truncates when a caller passes a smaller limit.
                    Text(
                        text = subtitle,
                        modifier = Modifier.padding(top = 4.dp),
                        color = TextTertiary,
                        fontSize = 13.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = subtitleMaxLines
                    )
                }
            }
            // 右侧操作按钮
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // When `trailingActions` is supplied it is placed before `actions` in the same
                // row, with 8dp spacing between items. A null value adds nothing.
                trailingActions?.invoke(this)
                // `actions` defaults to an empty lambda, so with no slots supplied this row has
                // zero width and the text column fills the header.
                actions()
            }
        }
    }
}
