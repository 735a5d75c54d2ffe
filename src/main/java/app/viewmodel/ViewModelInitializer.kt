/*
 * Pairs an optional class with a function building T from creation extras.
 */
package app.viewmodel

import androidx.lifecycle.viewmodel.CreationExtras

class ViewModelInitializer<T>(
    @JvmField val clazz: Class<T>?,
    @JvmField val initializer: (CreationExtras) -> T
)
