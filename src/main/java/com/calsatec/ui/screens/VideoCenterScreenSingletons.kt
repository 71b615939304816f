/*
 * Holds a fixed set of composable lambdas as read-only properties of one singleton object, and
 * each body is empty, so invoking any of them emits no UI. They come in three receiver shapes,
 * RowScope, no receiver and LazyItemScope, and each fits only a slot that expects that exact
 * function type. The object is initialized once on first access and each val is assigned once, so
 * every read returns the same instance, which lets Compose see such a parameter as unchanged
 * between recompositions and skip work. No property reads outside state, so there is no call order
 * to keep and one instance can serve any number of callers.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Shared, capture-free composable lambda instances used by the video center screen. */
internal object `ComposableSingletons$VideoCenterScreenKt` {
  /**
   * A RowScope receiver makes row modifiers such as weight and align available inside the body,
   * but this body uses none of them, so passing it as row content adds no children to the row.
   */
  internal val lambda_1: @Composable RowScope.() -> Unit = {
  }

  internal val lambda_2: @Composable RowScope.() -> Unit = {
  }

  internal val lambda_3: @Composable RowScope.() -> Unit = {
  }

  internal val lambda_4: @Composable RowScope.() -> Unit = {
  }

  internal val lambda_5: @Composable () -> Unit = {
  }

  internal val lambda_6: @Composable () -> Unit = {
  }

  internal val lambda_7: @Composable RowScope.() -> Unit = {
  }

  internal val lambda_8: @Composable RowScope.() -> Unit = {
  }

  internal val lambda_9: @Composable () -> Unit = {
  }

  internal val lambda_10: @Composable () -> Unit = {
  }

  internal val lambda_11: @Composable () -> Unit = {
  }

  internal val lambda_12: @Composable RowScope.() -> Unit = {
  }

  internal val lambda_13: @Composable RowScope.() -> Unit = {
  }

  internal val lambda_14: @Composable RowScope.() -> Unit = {
  }

  internal val lambda_15: @Composable RowScope.() -> Unit = {
  }

  internal val lambda_16: @Composable () -> Unit = {
  }

  internal val lambda_17: @Composable () -> Unit = {
  }

  internal val lambda_18: @Composable RowScope.() -> Unit = {
  }

  internal val lambda_19: @Composable RowScope.() -> Unit = {
  }

  internal val lambda_20: @Composable () -> Unit = {
  }

  internal val lambda_21: @Composable RowScope.() -> Unit = {
  }

  internal val lambda_22: @Composable RowScope.() -> Unit = {
  }

  internal val lambda_23: @Composable () -> Unit = {
  }

  internal val lambda_24: @Composable () -> Unit = {
  }

  internal val lambda_25: @Composable RowScope.() -> Unit = {
  }

  internal val lambda_26: @Composable RowScope.() -> Unit = {
  }

  internal val lambda_27: @Composable () -> Unit = {
  }

  internal val lambda_28: @Composable () -> Unit = {
  }

  internal val lambda_29: @Composable RowScope.() -> Unit = {
  }

  internal val lambda_30: @Composable () -> Unit = {
  }

  internal val lambda_31: @Composable () -> Unit = {
  }

  internal val lambda_32: @Composable RowScope.() -> Unit = {
  }

  internal val lambda_33: @Composable () -> Unit = {
  }

  internal val lambda_34: @Composable () -> Unit = {
  }

  internal val lambda_35: @Composable RowScope.() -> Unit = {
  }

  internal val lambda_36: @Composable RowScope.() -> Unit = {
  }

  internal val lambda_37: @Composable RowScope.() -> Unit = {
  }

  internal val lambda_38: @Composable RowScope.() -> Unit = {
  }

  internal val lambda_39: @Composable () -> Unit = {
  }

  internal val lambda_40: @Composable RowScope.() -> Unit = {
  }

  internal val lambda_41: @Composable RowScope.() -> Unit = {
  }

  internal val lambda_42: @Composable () -> Unit = {
  }

  internal val lambda_43: @Composable () -> Unit = {
  }

  internal val lambda_44: @Composable RowScope.() -> Unit = {
  }

  internal val lambda_45: @Composable RowScope.() -> Unit = {
  }

  internal val lambda_46: @Composable RowScope.() -> Unit = {
  }

  internal val lambda_47: @Composable RowScope.() -> Unit = {
  }

  internal val lambda_48: @Composable RowScope.() -> Unit = {
  }

  /**
   * lambda_49 is the only property with a LazyItemScope receiver, the scope Compose gives to item
   * and items content in lazy lists, where modifiers such as fillParentMaxWidth become available,
   * though this body does not use them.
   */
  internal val lambda_49: @Composable LazyItemScope.() -> Unit = {
  }

  internal val lambda_50: @Composable RowScope.() -> Unit = {
  }

  internal val lambda_51: @Composable RowScope.() -> Unit = {
  }

  internal val lambda_52: @Composable RowScope.() -> Unit = {
  }

  internal val lambda_53: @Composable RowScope.() -> Unit = {
  }

  internal val lambda_54: @Composable RowScope.() -> Unit = {
  }

  /**
   * Editing a body here changes what every user of that instance draws, because one value is
   * shared rather than built per call site, so a change meant for a single spot needs its own
   * lambda.
   */
  internal val lambda_55: @Composable () -> Unit = {
  }

  internal val lambda_56: @Composable () -> Unit = {
  }

  internal val lambda_57: @Composable RowScope.() -> Unit = {
  }

  internal val lambda_58: @Composable RowScope.() -> Unit = {
  }

  internal val lambda_59: @Composable () -> Unit = {
  }

  internal val lambda_60: @Composable RowScope.() -> Unit = {
  }

  internal val lambda_61: @Composable RowScope.() -> Unit = {
  }

  internal val lambda_62: @Composable () -> Unit = {
  }

  internal val lambda_63: @Composable () -> Unit = {
  }

  internal val lambda_64: @Composable RowScope.() -> Unit = {
  }

  internal val lambda_65: @Composable RowScope.() -> Unit = {
  }

  internal val lambda_66: @Composable () -> Unit = {
  }

  internal val lambda_67: @Composable RowScope.() -> Unit = {
  }

  internal val lambda_68: @Composable RowScope.() -> Unit = {
  }

  internal val lambda_69: @Composable () -> Unit = {
  }

  internal val lambda_70: @Composable () -> Unit = {
  }

  internal val lambda_71: @Composable () -> Unit = {
  }

  internal val lambda_72: @Composable () -> Unit = {
  }

  /**
   * Reading a property only returns the stored field and never allocates, because the lambda
   * object already exists once the object is initialized, so repeated reads during recomposition
   * stay cheap.
   */
  internal val lambda_73: @Composable () -> Unit = {
  }

  internal val lambda_74: @Composable () -> Unit = {
  }

  internal val lambda_75: @Composable () -> Unit = {
  }

  internal val lambda_76: @Composable () -> Unit = {
  }

  internal val lambda_77: @Composable () -> Unit = {
  }

  internal val lambda_78: @Composable RowScope.() -> Unit = {
  }

  internal val lambda_79: @Composable RowScope.() -> Unit = {
  }

  internal val lambda_80: @Composable () -> Unit = {
  }

  internal val lambda_81: @Composable RowScope.() -> Unit = {
  }

  internal val lambda_82: @Composable RowScope.() -> Unit = {
  }

  internal val lambda_83: @Composable () -> Unit = {
  }

  internal val lambda_84: @Composable RowScope.() -> Unit = {
  }

  internal val lambda_85: @Composable RowScope.() -> Unit = {
  }

  internal val lambda_86: @Composable () -> Unit = {
  }

  internal val lambda_87: @Composable RowScope.() -> Unit = {
  }

  internal val lambda_88: @Composable () -> Unit = {
  }

  internal val lambda_89: @Composable RowScope.() -> Unit = {
  }

  internal val lambda_90: @Composable RowScope.() -> Unit = {
  }

  internal val lambda_91: @Composable RowScope.() -> Unit = {
  }

  internal val lambda_92: @Composable () -> Unit = {
  }

  internal val lambda_93: @Composable RowScope.() -> Unit = {
  }

  internal val lambda_94: @Composable () -> Unit = {
  }

  internal val lambda_95: @Composable RowScope.() -> Unit = {
  }

  internal val lambda_96: @Composable RowScope.() -> Unit = {
  }

  internal val lambda_97: @Composable RowScope.() -> Unit = {
  }

  internal val lambda_98: @Composable RowScope.() -> Unit = {
  }

  internal val lambda_99: @Composable () -> Unit = {
  }

  internal val lambda_100: @Composable () -> Unit = {
  }

  internal val lambda_101: @Composable () -> Unit = {
  }

  internal val lambda_102: @Composable () -> Unit = {
  }

  internal val lambda_103: @Composable () -> Unit = {
  }

  internal val lambda_104: @Composable RowScope.() -> Unit = {
  }

  internal val lambda_105: @Composable () -> Unit = {
  }

  internal val lambda_106: @Composable RowScope.() -> Unit = {
  }

  internal val lambda_107: @Composable () -> Unit = {
  }

  /**
   * Function values like these are compared by reference, so two separately written empty lambdas
   * are distinct objects even though their bodies match, and reusing this instance keeps the
   * argument identical from one call to the next.
   */
  internal val lambda_108: @Composable RowScope.() -> Unit = {
  }
}
