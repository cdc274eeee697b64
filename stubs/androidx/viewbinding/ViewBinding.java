// Stand-in for androidx.databinding:viewbinding, which no registry here serves: the one member
// that the generated bindings in bg.studio24.studio24_pro.databinding implement.
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

public interface ViewBinding {

    @NonNull
    View getRoot();
}
