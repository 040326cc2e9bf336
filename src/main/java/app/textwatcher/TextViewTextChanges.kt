/*
 * Exposes a TextView's text as a stream that starts with the current text and then emits each
 * change.
 */
package app.textwatcher

import android.widget.TextView
import app.observable.InitialValueObservable

fun TextView.textChanges(): InitialValueObservable<CharSequence> =
    TextViewInitialValueObservable(this)
