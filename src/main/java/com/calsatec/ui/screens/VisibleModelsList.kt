package com.calsatec.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import com.calsatec.data.BillingDisplay
import com.calsatec.data.PublicModelGroup
import com.calsatec.data.UnifiedPublicModel
import com.calsatec.ui.components.CompactModelPickerCard

/**
 * A group that reappears after another gets its heading again, keyed by its position.
 */
internal fun LazyListScope.visibleModelsList(
    visibleModels: List<UnifiedPublicModel>,
    selectedId: String,
    onSelect: (String) -> Unit,
) {
    visibleModels.forEachIndexed { index, model ->
        // A group heading precedes the first model of each non-blank group.
        if (model.groupId.isNotBlank() && (index == 0 || model.groupId != visibleModels[index - 1].groupId)) {
            // The prefix keeps heading keys apart from model ids.
            item(key = "group:${model.groupId}:$index") {
                PublicModelGroupHeading(
                    PublicModelGroup(
                        model.groupId,
                        model.groupName,
                        model.groupDescription,
                    ),
                    true,
                )
            }
        }
        // Model ids must be unique; lazy lists reject duplicate keys.
        item(key = model.id) {
            val selected = model.id == selectedId
            CompactModelPickerCard(
                model.displayName,
                audioModelPricingLabel(model),
                "",
                model.performanceBadges,
                selected,
                { onSelect(model.id) },
            )
        }
    }
}

// An audio model's price from its catalogue pricing (baseCredits or creditsPerUse, per use), as the
// image and video model prices read; without a price, "价格未配置".
internal fun audioModelPricingLabel(model: UnifiedPublicModel): String {
    val pricing = model.pricing
    if (!pricing.has("baseCredits") && !pricing.has("creditsPerUse")) return "价格未配置"
    return "${BillingDisplay.amount(pricing.optDouble("baseCredits", pricing.optDouble("creditsPerUse", 0.0)))}/次"
}
