// Replacement for androidx.viewbinding (not served by the registry): the type that generated
// bindings such as ActivityMainBinding implement.
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

public interface ViewBinding {
    @NonNull
    View getRoot();
}
