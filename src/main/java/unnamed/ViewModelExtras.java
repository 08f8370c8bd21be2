package unnamed;

import androidx.lifecycle.HasDefaultViewModelProviderFactory;
import androidx.lifecycle.viewmodel.CreationExtras;

/**
 * Abstract and holding only a static helper, so it needs no instance.
 */
public abstract class ViewModelExtras {
    // Always returns empty creation extras, whatever the owner provides.
    public static CreationExtras getEmptyExtras(HasDefaultViewModelProviderFactory activity) {
        return CreationExtras.Empty.INSTANCE;
    }
}
