/*
 * Draws the heading for a public model group: nothing when the group is null or its name is blank,
 * otherwise the name in semibold and, if it is not blank, the description in smaller secondary
 * text below it. The compact variant draws a full-width rounded tinted tile with tighter spacing.
 * The regular variant adds only vertical spacing.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsatec.data.PublicModelGroup
import com.calsatec.ui.components.ModelPickerColors
import com.calsatec.ui.theme.textPrimary
import com.calsatec.ui.theme.textSecondary

@Composable
fun PublicModelGroupHeading(group: PublicModelGroup?, compact: Boolean = false) {
    // Returning early means an unnamed group emits no layout, so no empty gap appears.
    if (group == null || group.name.isBlank()) return
    Column(
        modifier = if (compact) {
            // The first padding sits outside the background and spaces the tile from its
            // neighbours; the padding after the background insets the text inside the tint.
            Modifier
                .fillMaxWidth()
                .padding(top = 6.dp, bottom = 1.dp)
                .background(ModelPickerColors.Group, RoundedCornerShape(4.dp))
                .padding(horizontal = 7.dp, vertical = 5.dp)
        } else {
            Modifier
                .fillMaxWidth()
                .padding(top = 12.dp, bottom = 6.dp)
        },
    ) {
        Text(group.name, color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        if (!group.description.isBlank()) {
            Text(
                group.description,
                color = textSecondary,
                fontSize = 11.sp,
                modifier = Modifier.padding(top = 3.dp),
            )
        }
    }
}
