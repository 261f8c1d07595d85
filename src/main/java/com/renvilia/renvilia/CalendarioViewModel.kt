package com.renvilia.renvilia

import androidx.lifecycle.ViewModel

/**
 * Declares no properties or methods, so it keeps no screen state.
 */
class CalendarioViewModel : ViewModel() {
    // Nessuna proprietà necessaria per ora
}
