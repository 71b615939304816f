/*
 * Renders the body of a tutorial dialog: a heading, then the tutorial text, then a full-width
 * dismiss button. The remote content item supplies the heading, body and an optional version line.
 * If that item is null or its body is blank, seven hard-coded Chinese sections drawn by
 * TutorialSection are shown instead. The whole column scrolls vertically, and the dismiss action
 * is only passed through to the caller's callback.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsatec.model.RemoteContentItem
import com.calsatec.ui.theme.textPrimary
import com.calsatec.ui.theme.textSecondary
import com.calsatec.ui.theme.textTertiary

/**
 * Holds the optional remote tutorial and the dismiss callback, so the dialog content can be built
 * once and later drawn by calling the instance.
 */
internal class TutorialDialogContent(
    private val remoteContent: RemoteContentItem?,
    private val onDismiss: () -> Unit
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // Padding comes before verticalScroll, so the 24dp inset stays fixed while the content
        // scrolls inside it.
        Column(
            modifier = Modifier
                .padding(24.dp)
                .verticalScroll(rememberScrollState())
        ) {
            // A null or blank remote title falls back to the built-in heading; for example, a
            // title of "   " fails takeIf and shows "使用教程".
            Text(
                text = "📖 ${remoteContent?.title?.takeIf { it.isNotBlank() } ?: "使用教程"}",
                color = textPrimary,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(16.dp))

            // Remote tutorial text wins; otherwise show the built-in sections
            if (remoteContent != null && remoteContent.body.isNotBlank()) {
                // Remote body text gets slightly larger type (14sp over 22sp line height) than the
                // built-in section bodies.
                Text(
                    text = remoteContent.body,
                    color = textSecondary,
                    fontSize = 14.sp,
                    lineHeight = 22.sp
                )
                // The version caption appears only when the version is non-blank, so an empty
                // version leaves no gap under the body.
                if (remoteContent.version.isNotBlank()) {
                    Spacer(modifier = Modifier.height(12.dp))
                    Text(
                        text = "内容版本 ${remoteContent.version}",
                        color = textTertiary,
                        fontSize = 11.sp
                    )
                }
            } else {
                // This branch also covers a remote item whose title is set but whose body is
                // blank: the remote title still shows above these built-in sections.
                TutorialSection(
                    title = "1. 首次使用与授权",
                    body = "首次启动请注册或登录示例应用账号。网站与 App 使用同一账号和积分余额，可在设置中心查看账号信息或退出登录。退出登录不会主动清除本机保存的对话、素材和生成作品。"
                )
                Spacer(modifier = Modifier.height(12.dp))
                TutorialSection(
                    title = "2. 云端服务与模型配置",
                    body = "对话与图片服务在「云端服务管理」中设置，视频、动作迁移与音频服务在「视频 / 音频云端服务」中设置。填写服务地址和服务密钥后获取模型列表，选择需要使用的云端服务与模型并保存。模型会尽量自动分类；能力未知时可手动设置，或在确认额度提示后自动检测。切换服务后请确认当前模型、比例、清晰度、时长和音色是否可用。"
                )
                Spacer(modifier = Modifier.height(12.dp))
                TutorialSection(
                    title = "3. 图片生成与图片反推",
                    body = "在图片页顶部切换「图片生成」或「图片反推」。生成图片时可从手机或生成历史添加多张参考图，在提示词中输入@引用指定图片；选择模型、画面比例和清晰度后提交。提示词可自定义命名保存并重复使用。生成任务可在任务列表查看进度，完成作品进入生成历史，可全屏查看、复制生成信息并保存到手机。图片反推可上传图片并选择已保存的自定义分析提示词；使用自定义提示词时不会叠加固定分析要求。"
                )
                Spacer(modifier = Modifier.height(12.dp))
                TutorialSection(
                    title = "4. 智能对话",
                    body = "选择云端对话服务和模型后输入消息发送。支持一次上传多张图片，并在输入框中使用@引用参考图。模型回复前会显示处理状态；退出后重新进入会自动定位到最新对话。不同模型协议存在差异，若连续对话或图片理解失败，请先查看日志并切换适配协议或模型。"
                )
                Spacer(modifier = Modifier.height(12.dp))
                TutorialSection(
                    title = "5. 视频生成与动作迁移",
                    body = "视频生成支持纯文字或上传多张参考图后生成，可设置比例、清晰度和时长；时长支持自动、滑动选择及自定义秒数。任务提交后即使退出App，也可在折叠任务列表中继续查询或重新获取结果。完成的视频进入生成历史，可播放并下载原始结果。动作迁移需分别上传参考动作视频和人物图，可先裁剪视频片段，再选择独立的动作迁移模型生成。"
                )
                Spacer(modifier = Modifier.height(12.dp))
                TutorialSection(
                    title = "6. AI短剧创作",
                    body = "短剧工作台按「概览、剧本、素材、分镜、声音字幕、成片」六个阶段组织。先创建项目和剧集，再分析或拆分剧本、准备角色与素材、校对分镜提示词并逐镜生成视频，最后制作配音音效字幕并在成片时间线中合成导出。短剧标题右侧的「说明教程」提供每个阶段的详细操作。"
                )
                Spacer(modifier = Modifier.height(12.dp))
                TutorialSection(
                    title = "7. 任务与常见问题",
                    body = "生成前先用单个低成本任务确认模型能力和服务参数，再批量提交。网站已成功但App未显示结果时，可在任务列表点击继续查询或重试；400错误通常表示参数或协议不匹配；模型繁忙、额度不足、文件格式不支持时请按错误提示调整。自动能力检测会发送测试请求并可能消耗额度。删除云端服务、任务或作品前请仔细确认，删除后可能无法恢复。"
                )
            }

            // This gap is the same in both branches, because it sits outside the if/else.
            Spacer(modifier = Modifier.height(20.dp))
            // Clicking only calls onDismiss; closing the dialog is left to whoever supplied that
            // callback.
            Button(
                onClick = onDismiss,
                modifier = Modifier.fillMaxWidth().height(44.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent),
                contentPadding = PaddingValues(0.dp)
            ) {
                // One line with an ellipsis keeps the label from wrapping inside the fixed 44dp
                // button height.
                Text(
                    "知道了",
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}

/** One built-in tutorial section: a bold title over its text. */
@Composable
private fun TutorialSection(title: String, body: String) {
    Column {
        // The section title uses 15sp SemiBold, which sets it off from the 13sp body text below
        // it.
        Text(title, color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Spacer(modifier = Modifier.height(6.dp))
        Text(body, color = textSecondary, fontSize = 13.sp, lineHeight = 20.sp)
    }
}
