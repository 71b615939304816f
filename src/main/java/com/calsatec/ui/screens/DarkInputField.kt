/*
 * Provides two dark-themed, stateless controls: a single-line text field and a full-width action
 * button. DarkInputField shows value and reports edits through onValueChange. The caller must
 * store the new text and pass it back, or typing appears to have no effect. DarkActionButton only
 * forwards taps and draws a spinner when the caller sets isLoading. The field takes its leading
 * icon as a drawable resource id and its trailing slot as any composable content.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsatec.ui.theme.Purple700
import com.calsatec.ui.theme.darkSurface

/** A single-line field on the dark dialogs, with an optional label above it. */
@Composable
internal fun DarkInputField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    label: String? = null,
    isPassword: Boolean = false,
    leadingIcon: Int? = null,
    trailingContent: (@Composable () -> Unit)? = null
) {
    Column(modifier = modifier) {
        // When label is null, both the label and its 6dp gap are skipped, so the text box starts
        // at the top of the column.
        if (label != null) {
            Text(label, color = Color.White.copy(alpha = 0.6f), fontSize = 21.sp)
            Spacer(modifier = Modifier.height(6.dp))
        }
        // Password mode only changes how the text is drawn; value and onValueChange still carry
        // the plain text. The leading icon is decorative, with no content description, and is
        // drawn at 18dp in half-opacity white. The container stays darkSurface whether focused or
        // not, so only the border, switching to Purple700, shows focus.
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text(placeholder, color = Color.White.copy(alpha = 0.3f), fontSize = 20.sp) },
            singleLine = true,
            visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
            leadingIcon = leadingIcon?.let { icon ->
                { Icon(painter = painterResource(icon), contentDescription = null, tint = Color.White.copy(alpha = 0.5f), modifier = Modifier.size(18.dp)) }
            },
            trailingIcon = trailingContent,
            shape = RoundedCornerShape(12.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = Color.White,
                unfocusedTextColor = Color.White,
                focusedContainerColor = darkSurface,
                unfocusedContainerColor = darkSurface,
                focusedBorderColor = Purple700,
                unfocusedBorderColor = Color.White.copy(alpha = 0.15f),
                cursorColor = Color.White
            )
        )
    }
}

/** A full-width button that shows a spinner while its action runs. */
@Composable
internal fun DarkActionButton(onClick: () -> Unit, enabled: Boolean, isLoading: Boolean, text: String) {
    // enabled and isLoading are independent: a loading button still takes taps unless the caller
    // also passes enabled = false.
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.fillMaxWidth().height(44.dp),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Color.White.copy(alpha = 0.1f), contentColor = Color.White)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The spinner and its 6dp spacer go before the text, so while loading the label shifts
            // right instead of being replaced.
            if (isLoading) {
                CircularProgressIndicator(color = Color.White, strokeWidth = 2.dp, modifier = Modifier.size(14.dp))
                Spacer(modifier = Modifier.width(6.dp))
            }
            Text(text, fontSize = 20.sp)
        }
    }
}
