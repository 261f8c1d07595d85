/*
 * An empty ViewModel, obtained by InfoFragment within its own scope.
 */
package com.renvilia.renvilia

import androidx.lifecycle.ViewModel

class InfoViewModel : ViewModel() {

}
