/*
 * Starts picking reference images for a character, or shows a short toast instead when the
 * character already holds nine or more reference images.
 */
package com.calsatec.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.calsatec.model.DramaCharacter

private class PickCharacterImage(
    private val context: Context,
    private val characterImagePicker: ManagedActivityResultLauncher<String, List<Uri>>,
    private val pendingCharacterImageTargetId: MutableState<String?>
) : (DramaCharacter) -> Unit {
    override fun invoke(character: DramaCharacter) {
        // orEmpty counts a null list as zero; for example, 8 stored ids pass to the picker and 9
        // stop here.
        if (character.referenceAssetIds.orEmpty().size >= 9) {
            Toast.makeText(context, "该角色最多保存 9 张参考图", Toast.LENGTH_SHORT).show()
        } else {
            // The target id is stored before launching because the picker returns only URIs, which
            // must later be matched to this character.
            pendingCharacterImageTargetId.value = character.id
            characterImagePicker.launch("image/*")
        }
    }
}
