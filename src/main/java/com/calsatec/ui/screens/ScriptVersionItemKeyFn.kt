package com.calsatec.ui.screens
