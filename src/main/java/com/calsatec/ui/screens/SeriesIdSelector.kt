/*
 * Extracts a series id, for example as ItemKeyAt's key function.
 */
package com.calsatec.ui.screens

import com.calsatec.data.UnifiedAppApi.RemoteVideoSeries

val seriesIdSelector = { item: RemoteVideoSeries -> item.id }
