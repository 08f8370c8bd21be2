package androidx.viewbinding;

import android.view.View;

/**
 * Stand-in for androidx.viewbinding.ViewBinding, which no registry here serves: the one member the
 * generated binding classes in com.galsatro.app.databinding implement.
 */
public interface ViewBinding {
    View getRoot();
}
