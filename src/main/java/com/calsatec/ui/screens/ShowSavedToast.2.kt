package com.calsatec.ui.screens

import android.content.Context
import android.widget.Toast

/**
 * 提示图片已保存到相册。
 * @param context 上下文环境。
 */
fun showSavedToast(context: Context) = Toast.makeText(context, "已保存到相册", Toast.LENGTH_SHORT).show()
