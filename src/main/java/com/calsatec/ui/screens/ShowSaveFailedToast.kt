package com.calsatec.ui.screens

import android.content.Context
import android.widget.Toast

/**
 * 提示图片保存失败。
 * @param context 上下文环境。
 */
fun showSaveFailedToast(context: Context) = Toast.makeText(context, "保存失败", Toast.LENGTH_SHORT).show()
