/*
 * Draws the main screen body for the tab index in displayedTabState, inside a deletable-text
 * toolbar provider. The screens work together only through the shared MutableState fields passed
 * in. Chat hands a prompt to the image or video screen by writing a pending prompt and switching
 * selectedTabState, and that screen empties the prompt through its callback. Settings increment
 * counters that reach the chat and image screens as clearTrigger. The image screen stores its
 * fullscreen viewer request in rootViewerRequestState alongside the fullscreen flag.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calsatec.data.PreferencesManager
import com.calsatec.ui.components.ProvideDeletableTextToolbar

/**
 * 主界面工具栏内容
 * 根据当前显示的标签页显示对应的屏幕内容
 */
internal class MainScreenToolbarContent(
    private val prefsManager: PreferencesManager,
    private val pendingChatImagePromptState: MutableState<String>,
    private val isFullscreenState: MutableState<Boolean>,
    private val rootViewerRequestState: MutableState<FullscreenImageViewerRequest?>,
    private val selectedTabState: MutableState<Int>,
    private val shortDramaEnabled: Boolean,
    private val pendingChatVideoPromptState: MutableState<String>,
    private val chatClearTriggerState: MutableState<Int>,
    private val imageClearTriggerState: MutableState<Int>,
    private val onLogout: () -> Unit,
    private val displayedTabState: MutableState<Int>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // 使用自定义的可删除文本工具栏提供器
        ProvideDeletableTextToolbar(true) {
            // Screens ask to switch tabs by writing selectedTabState, but only displayedTabState
            // chooses what is drawn here, and this class never writes displayedTabState itself.
            // Any value outside 0 to 5 draws nothing, because the when has no else branch.
            val displayedTab = displayedTabState.value
            // 使用 displayedTab 来确定显示内容
            when (displayedTab) {
                // The image screen reads the prompt that chat left in pendingChatImagePromptState
                // and resets it to an empty string once it has consumed it. A viewer request
                // stores the request first and then sets the fullscreen flag.
                0 -> {
                    ImageCenterScreen(
                        prefsManager = prefsManager,
                        incomingPrompt = pendingChatImagePromptState.value,
                        onIncomingPromptConsumed = { pendingChatImagePromptState.value = "" },
                        clearTrigger = imageClearTriggerState.value,
                        onFullscreenChanged = { isFullscreenState.value = it },
                        onRequestFullscreenViewer = { request ->
                            rootViewerRequestState.value = request
                            isFullscreenState.value = true
                        }
                    )
                }
                // A tab requested through onTabChanged is first mapped by resolveSelectedTab with
                // shortDramaEnabled before it is stored. The image and video prompt handlers store
                // their prompt and then go straight to tabs 0 and 2.
                1 -> {
                    ChatScreen(
                        prefsManager = prefsManager,
                        clearTrigger = chatClearTriggerState.value,
                        onTabChanged = { tab ->
                            selectedTabState.value = resolveSelectedTab(shortDramaEnabled, tab)
                        },
                        onImagePromptChanged = { prompt ->
                            pendingChatImagePromptState.value = prompt
                            selectedTabState.value = 0
                        },
                        onVideoPromptChanged = { prompt ->
                            pendingChatVideoPromptState.value = prompt
                            selectedTabState.value = 2
                        }
                    )
                }
                2 -> {
                    VideoCenterScreen(
                        prefsManager = prefsManager,
                        showTitle = true,
                        pendingVideoPrompt = pendingChatVideoPromptState.value,
                        onVideoPromptCleared = { pendingChatVideoPromptState.value = "" }
                    )
                }
                3 -> {
                    AudioGenerationScreen(prefsManager = prefsManager)
                }
                // Index 4 shows the short drama screen only when that feature is enabled.
                // Otherwise settings take this slot, so the same settings wiring appears both here
                // and under index 5.
                4 -> {
                    // Joins the build with its tab's issue (0: 6, 1: 8, 2: 9, 3: 11, 4: 12 or 4, 5: 4):
                    if (shortDramaEnabled) {
                        ShortDramaScreen(
                            prefsManager = prefsManager,
                            enabled = true
                        )
                    } else {
                        SettingsScreen(
                            prefsManager = prefsManager,
                            onChatChannelChanged = { chatClearTriggerState.value++ },
                            onImageChannelChanged = { imageClearTriggerState.value++ },
                            onLogout = onLogout
                        )
                    }
                }
                // Index 5 always shows settings. Each channel change increments the matching
                // counter, which raises the clearTrigger value passed to the chat or image screen
                // on the next composition.
                5 -> {
                    SettingsScreen(
                        prefsManager = prefsManager,
                        onChatChannelChanged = { chatClearTriggerState.value++ },
                        onImageChannelChanged = { imageClearTriggerState.value++ },
                        onLogout = onLogout
                    )
                }
            }
        }
    }
}
