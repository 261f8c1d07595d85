/*
 * Empty ViewModel that ProfiloFragment obtains through ViewModelProvider; it holds no state.
 */
package com.renvilia.renvilia

import androidx.lifecycle.ViewModel

class ProfiloViewModel : ViewModel() {
}
