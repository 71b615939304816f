package com.calsatec.data

// Where a shot's adopted video came from, when its candidate names no source.
object VideoGenerationTaskStore {
    const val SOURCE_GENERATED = "generated"
}
