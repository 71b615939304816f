/*
 * Binds one category string to the selection callback and passes it on when the action runs.
 */
package com.calsatec.ui.screens

internal class CategoryClickAction(
    private val onCategorySelected: Function1<String, Unit>,
    private val category: String,
) : Function0<Unit> {

    override fun invoke() {
        onCategorySelected.invoke(category)
    }
}
