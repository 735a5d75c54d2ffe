/*
 * Creation extras seeded with a copy of another extras' entries.
 */
package app.viewmodel

import androidx.lifecycle.viewmodel.CreationExtras

class MutableCreationExtras : CreationExtras {

    constructor(initialExtras: CreationExtras) : super() {
        map.putAll(initialExtras.map)
    }
}
