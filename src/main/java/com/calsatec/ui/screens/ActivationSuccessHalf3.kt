package com.calsatec.ui.screens

/**
 * 返回给定尺寸的一半
 */
internal val activationSuccessHalf3: (Int) -> Int = { fullSize -> fullSize / 2 }
