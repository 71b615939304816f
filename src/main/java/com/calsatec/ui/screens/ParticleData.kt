/*
 * Holds a particle's x and y position and its delay as floats; the class is private to this file.
 */
package com.calsatec.ui.screens

private data class ParticleData(val x: Float, val y: Float, val delay: Float)
