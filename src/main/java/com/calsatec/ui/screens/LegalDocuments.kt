/*
 * Shows a modal dialog with the user agreement and privacy policy: a fixed header with the version
 * label, a scrollable stack of numbered sections and a fixed button area below. The
 * requireAcceptance flag switches between a blocking consent mode, where back press and outside
 * taps do nothing and the user must accept or decline, and a read-only mode that can be dismissed
 * freely. The dialog keeps no state of its own, so the caller decides whether it is shown and must
 * stop composing it from onAccept or onDecline. Each section is drawn by LegalSection as a rounded
 * card.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.calsatec.ui.theme.cardBackground
import com.calsatec.ui.theme.cardBorder
import com.calsatec.ui.theme.darkBackground2
import com.calsatec.ui.theme.purple700
import com.calsatec.ui.theme.purple800
import com.calsatec.ui.theme.textPrimary
import com.calsatec.ui.theme.textSecondary
import com.calsatec.ui.theme.textTertiary

/**
 * Interpolated into the dialog header. The update section of the text says a new version number is
 * shown after changes, so change this value whenever the wording changes.
 */
const val LEGAL_DOCUMENT_VERSION = "2026-08-04"

/**
 * In consent mode the accept button calls onAccept and the decline button calls onDecline. In
 * read-only mode the single button still calls onAccept even though it reads as an
 * acknowledgement, and any back press or outside tap calls onDecline.
 */
@Composable
fun LegalAgreementDialog(
    requireAcceptance: Boolean,
    onAccept: () -> Unit,
    onDecline: () -> Unit
) {
    // The dialog can only be dismissed without a choice when acceptance is not required
    Dialog(
        onDismissRequest = { if (!requireAcceptance) onDecline() },
        properties = DialogProperties(
            dismissOnBackPress = !requireAcceptance,
            dismissOnClickOutside = !requireAcceptance
        )
    ) {
        // Capping the height at 720dp makes a long text scroll inside the card instead of growing
        // past the screen.
        Card(
            modifier = Modifier.fillMaxWidth().heightIn(max = 720.dp),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = darkBackground2),
            border = BorderStroke(1.dp, cardBorder)
        ) {
            // Header, scrolling body and buttons are stacked here, and only the middle child
            // scrolls.
            Column(modifier = Modifier.fillMaxWidth()) {
                // The title and version label sit outside the scroll area, so they stay visible
                // while the user reads.
                Column(modifier = Modifier.padding(horizontal = 22.dp, vertical = 18.dp)) {
                    Text("用户协议与隐私政策", color = textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(4.dp))
                    Text("版本：$LEGAL_DOCUMENT_VERSION", color = textTertiary, fontSize = 12.sp)
                }
                // weight(1f, fill = false) gives this column only the height left after the header
                // and buttons, shrinking to its content when the text is short. It comes before
                // verticalScroll so the scroll area gets a bounded height. Without it the body
                // could push the buttons out of the card.
                Column(
                    modifier = Modifier
                        .weight(1f, fill = false)
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 22.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // The sections render in call order, and each title carries its own number, so
                    // inserting a section means renumbering the titles after it by hand.
                    LegalSection(
                        "一、服务说明",
                        "绘语AI提供智能对话、图片生成与反推、视频生成、动作迁移、音频处理和AI短剧制作工具。具体能力取决于用户配置的云端服务、模型、网络状态及服务规则，软件不承诺所有模型都支持全部功能。"
                    )
                    LegalSection(
                        "二、云端与第三方服务",
                        "用户可以自行配置云端服务地址、服务密钥和模型。提交任务时，提示词、上传素材及必要的生成参数会发送给用户选择的第三方服务；第三方服务的计费、存储、审核、隐私和可用性由其服务条款决定。请勿在不可信设备中保存服务密钥，并确认自己有权使用所配置的服务。"
                    )
                    LegalSection(
                        "三、用户内容与生成结果",
                        "用户应确保上传的图片、视频、音频、剧本、角色设定和提示词拥有合法使用权，不侵犯他人著作权、肖像权、声音权、隐私权或其他权益。AI生成结果可能存在事实错误、风格偏差、人物不一致或不适合发布的内容，用户须在使用、发布或商业化前自行审核。"
                    )
                    LegalSection(
                        "四、禁止使用",
                        "不得使用本软件生成或传播违法、侵害他人权益、欺诈、骚扰、暴力极端、未成年人性剥削、未经同意的换脸或声音仿冒等内容；不得绕过云端服务安全策略、额度限制、访问控制或内容审核。发现违规风险时，软件或云端服务可能拒绝请求、暂停任务或限制使用。"
                    )
                    LegalSection(
                        "五、费用与额度",
                        "模型生成、能力自动检测、文件上传和音频处理可能消耗第三方账户额度并产生费用。费用、退款、排队、失败重试和模型繁忙状态以云端服务实际记录为准。提交前请核对模型、尺寸、清晰度、时长和音频设置，因用户参数或云端规则造成的费用由用户自行承担。"
                    )
                    LegalSection(
                        "六、数据与隐私",
                        "云端服务配置、提示词、任务记录、生成历史、短剧项目和素材默认保存在本机应用数据中。服务密钥优先使用本地加密方式保存，但设备解锁、系统备份、文件导出和第三方服务传输仍可能产生安全风险。用户可在设置中心清理历史；已发送到第三方服务的数据须按对应平台的政策处理。"
                    )
                    LegalSection(
                        "七、账户与安全",
                        "软件须注册或登录绘语AI账号后使用。网站与 App 使用同一账户及积分余额，请妥善保管登录密码，不得共享、转售账号或绕过访问控制。账号退出、登录过期或停用不会主动清除本机已保存的数据。"
                    )
                    LegalSection(
                        "八、服务变更与免责声明",
                        "软件可能因系统、网络、模型协议、云端服务或安全策略变化而调整功能。软件会尽力保存任务状态并提供重试，但不保证任务必然成功、结果永久可用或生成内容满足特定商业目标。因不可抗力、第三方服务故障或用户误操作造成的损失，按适用法律和双方约定处理。"
                    )
                    LegalSection(
                        "九、协议更新",
                        "当功能、第三方服务或法律要求发生变化时，软件可能更新本协议和隐私政策。更新后会显示新版本号；继续使用前请阅读并确认。若不同意更新内容，请停止使用相关功能并通过设置中心清理或导出本地数据。"
                    )
                    Spacer(Modifier.height(4.dp))
                    // The effective date in this footer is a separate literal from
                    // LEGAL_DOCUMENT_VERSION and must be edited along with it.
                    Text(
                        "生效日期：2026年8月4日\n如需反馈协议或隐私问题，请通过软件提供的联系方式联系开发者。",
                        modifier = Modifier.fillMaxWidth(),
                        color = textTertiary,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = 18.sp
                    )
                    // Leaves a gap below the footer so the last line does not sit flush against
                    // the button area when scrolled to the end.
                    Spacer(Modifier.height(8.dp))
                }
                // This column is outside the scrolling body, so the buttons stay visible at any
                // scroll position.
                Column(
                    modifier = Modifier.padding(18.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Transparent button whose content draws the gradient background
                    Button(
                        onClick = onAccept,
                        modifier = Modifier.fillMaxWidth().height(46.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent),
                        contentPadding = PaddingValues(0.dp)
                    ) {
                        // It fills the button's zero-padding content area and paints the gradient
                        // with the same 12dp shape as the button, so the rounded corners line up.
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(46.dp)
                                .background(
                                    Brush.linearGradient(listOf(purple700, purple800)),
                                    RoundedCornerShape(12.dp)
                                ),
                            verticalArrangement = Arrangement.Center
                        ) {
                            // Only the label changes between modes, and the click action is
                            // onAccept in both.
                            Text(
                                if (requireAcceptance) "同意并继续使用" else "我已阅读",
                                modifier = Modifier.fillMaxWidth(),
                                color = Color.White,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Center
                            )
                        }
                    }
                    // The decline button exists only in consent mode, which is the one mode where
                    // dismissal is disabled and the user needs an explicit way out.
                    if (requireAcceptance) {
                        OutlinedButton(
                            onClick = onDecline,
                            modifier = Modifier.fillMaxWidth().height(42.dp),
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.outlinedButtonColors(contentColor = textSecondary),
                            border = BorderStroke(1.dp, cardBorder)
                        ) { Text("暂不使用") }
                    }
                }
            }
        }
    }
}

/**
 * Draws one titled block of legal text on a rounded card background. It is used for every numbered
 * section of the dialog.
 */
@Composable
private fun LegalSection(title: String, body: String) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(cardBackground, RoundedCornerShape(12.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        // The bold title sits above the body, separated by the 5dp column spacing.
        Text(title, color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        // The 18sp line height keeps long wrapped paragraphs readable at the 12sp text size.
        Text(body, color = textSecondary, fontSize = 12.sp, lineHeight = 18.sp)
    }
}
