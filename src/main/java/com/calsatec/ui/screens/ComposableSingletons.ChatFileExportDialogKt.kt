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

internal val chatFileExportDialogLambda1: @Composable (() -> Unit) = { ->
    Text("关闭")
}

internal val chatFileExportDialogLambda2: @Composable (() -> Unit) = { ->
    Text("取消")
}

/**
 * 18.dp shrinks the icon below Material's default size of 24.dp.
 */
internal val chatFileExportDialogLambda3: @Composable (() -> Unit) = { ->
    Icon(
                imageVector = Icons.Default.Edit,
                contentDescription = "重命名",
                modifier = Modifier.size(18.dp),
                tint = textSecondary
            )
}

/**
 * Empty-state item text for the whole conversation; lambda5 covers an empty result for the
 * selected type only.
 */
internal val chatFileExportDialogLambda4: @Composable (LazyItemScope.() -> Unit) = { ->
    Text("当前对话没有可导出的文件", color = textSecondary)
}

internal val chatFileExportDialogLambda5: @Composable (LazyItemScope.() -> Unit) = { ->
    Text("当前类型没有文件", color = textSecondary)
}

internal val chatFileExportDialogLambda6: @Composable (RowScope.() -> Unit) = { ->
    Text("加载更多")
}

internal val chatFileExportDialogLambda7: @Composable (RowScope.() -> Unit) = { ->
    Text("重试")
}

/**
 * Same label as lambda2 but with a RowScope receiver, so it fits button content slots; the two
 * types are not interchangeable.
 */
internal val chatFileExportDialogLambda8: @Composable (RowScope.() -> Unit) = { ->
    Text("取消")
}

internal val chatFileExportDialogLambda9: @Composable (RowScope.() -> Unit) = { ->
    Text("关闭")
}
