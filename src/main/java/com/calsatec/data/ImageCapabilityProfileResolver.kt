/*
 * Builds an image-model parameter profile from a stored capability record, and merges two such
 * profiles. find loads the capability list from CapabilityRepository, asks ModelCapabilityResolver
 * for the "image" entry matching the base URL and model, and hands it to fromCapability. find
 * returns null when no entry matches. fromCapability reads request data first and falls back to
 * endpoint data. preferContract then combines a contract profile with a discovered one, keeping
 * the contract's values where present.
 */
package com.calsatec.data

import android.content.Context
import com.calsatec.model.ImageModelParameterProfile
import com.calsatec.model.ModelCapability
import com.calsatec.model.ModelCapabilityResolver
import com.calsatec.model.ParameterChoice
import java.util.Locale

object ImageCapabilityProfileResolver {
  fun find(context: Context, baseUrl: String, modelName: String): ImageModelParameterProfile? {
    val capability = ModelCapabilityResolver.find(
      CapabilityRepository.get(context).load(),
      baseUrl,
      modelName,
      "image",
    ) ?: return null
    return fromCapability(capability, modelName)
  }

  fun fromCapability(
    capability: ModelCapability,
    modelName: String = capability.id,
  ): ImageModelParameterProfile {
    // The request field map wins, and the endpoint's map is used only when it is empty; each value
    // keeps its lowercase first segment, so "image.url" and "Image.size" yield one "image".
    val fields = capability.request.fieldMap.ifEmpty { capability.endpoint.fieldMap }
    val requestFields = fields.values
      .map { it.substringBefore('.').lowercase(Locale.ROOT) }
      .filter { it.isNotBlank() }
      .distinct()
    val sizeMap = capability.parameters["size"]?.labels.orEmpty()
      .ifEmpty { capability.request.valueMap["size"].orEmpty() }
    val qualityMap = capability.request.valueMap["quality"].orEmpty()
    // The profile's qualities come from size labels first; only without any are the capability's
    // qualities used, each labelled through the quality value map or by itself.
    val sizeChoices = when {
      sizeMap.isNotEmpty() -> sizeMap.map { (key, value) -> ParameterChoice(key, value) }
      capability.qualities.isNotEmpty() -> capability.qualities.map { value ->
        ParameterChoice(value, qualityMap[value] ?: value)
      }
      else -> emptyList()
    }
    val omits = capability.request.omitFields.map { it.lowercase(Locale.ROOT) }.toSet()
    // An omitted "resolution" field, matched case-insensitively, drops every resolution choice.
    val resolutionChoices = if ("resolution" in omits) {
      emptyList()
    } else {
      capability.resolutions.map { value ->
        ParameterChoice(if (value == "auto") "自动" else value, value)
      }
    }
    val endpoint = capability.request.path.ifBlank { capability.endpoint.submitPath }
    // Without a protocol family, an endpoint like "/v1/images/generations" gets
    // "openai_images_json"; any other endpoint leaves the format blank.
    val apiFormat = capability.protocolFamily.ifBlank {
      if (endpoint.contains("/images/", ignoreCase = true)) "openai_images_json" else ""
    }
    // Any one of the three signals is enough to allow reference images.
    val referenceImages = capability.attachments.maxCount > 0 || capability.maxReferenceImages > 0 ||
      capability.inputModes.any { it.contains("image", ignoreCase = true) }
    return ImageModelParameterProfile(
      modelName = modelName,
      endpoint = endpoint,
      apiFormat = apiFormat,
      ratios = capability.ratios.map {
        ParameterChoice(if (it == "auto") "自动" else it, it)
      },
      resolutions = resolutionChoices,
      qualities = sizeChoices,
      requestFields = requestFields,
      supportsReferenceImages = referenceImages,
      source = if (capability.status.equals("verified", ignoreCase = true)) "能力库已验证" else "能力库自动识别",
    )
  }

  fun preferContract(
    contract: ImageModelParameterProfile?,
    discovered: ImageModelParameterProfile?,
  ): ImageModelParameterProfile? {
    if (contract == null) return discovered
    if (discovered == null) return contract
    // A verified contract with endpoint and format set is returned whole, even if its choice lists
    // are empty.
    if (contract.source.contains("能力库已验证") && contract.endpoint.isNotBlank() && contract.apiFormat.isNotBlank()) {
      return contract
    }
    // Otherwise, blank or empty contract fields are filled from the discovered profile, and
    // reference images are allowed if either profile allows them.
    return contract.copy(
      endpoint = contract.endpoint.ifBlank { discovered.endpoint },
      apiFormat = contract.apiFormat.ifBlank { discovered.apiFormat },
      ratios = contract.ratios.ifEmpty { discovered.ratios },
      resolutions = contract.resolutions.ifEmpty { discovered.resolutions },
      qualities = contract.qualities.ifEmpty { discovered.qualities },
      sizeMatrix = contract.sizeMatrix.ifEmpty { discovered.sizeMatrix },
      requestFields = contract.requestFields.ifEmpty { discovered.requestFields },
      supportsReferenceImages = contract.supportsReferenceImages || discovered.supportsReferenceImages,
      source = contract.source.ifBlank { discovered.source },
    )
  }
}
