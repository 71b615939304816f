package com.calsatec.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calsatec.ui.theme.textSecondary

internal val fileExportCloseText: @Composable (() -> Unit) = { ->
    Text("关闭")
}

internal val fileExportCancelText: @Composable (() -> Unit) = { ->
    Text("取消")
}

/**
 * 18.dp shrinks the icon below Material's default size of 24.dp.
 */
internal val fileExportRenameIcon: @Composable (() -> Unit) = { ->
    Icon(
                imageVector = Icons.Default.Edit,
                contentDescription = "重命名",
                modifier = Modifier.size(18.dp),
                tint = textSecondary
            )
}

/**
 * Empty-state item text for the whole conversation; fileExportEmptyTypeItem covers an empty result for the
 * selected type only.
 */
internal val fileExportEmptyConversationItem: @Composable (LazyItemScope.() -> Unit) = { ->
    Text("当前对话没有可导出的文件", color = textSecondary)
}

internal val fileExportEmptyTypeItem: @Composable (LazyItemScope.() -> Unit) = { ->
    Text("当前类型没有文件", color = textSecondary)
}

internal val fileExportLoadMoreButtonLabel: @Composable (RowScope.() -> Unit) = { ->
    Text("加载更多")
}

internal val fileExportRetryButtonLabel: @Composable (RowScope.() -> Unit) = { ->
    Text("重试")
}

/**
 * Same label as fileExportCancelText but with a RowScope receiver, so it fits button content slots; the two
 * types are not interchangeable.
 */
internal val fileExportCancelButtonLabel: @Composable (RowScope.() -> Unit) = { ->
    Text("取消")
}

internal val fileExportCloseButtonLabel: @Composable (RowScope.() -> Unit) = { ->
    Text("关闭")
}
