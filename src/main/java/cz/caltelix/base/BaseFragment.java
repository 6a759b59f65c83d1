package cz.caltelix.base;

import android.app.Fragment;
import android.content.Intent;

/**
 * Base class pro fragmenty
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Zobrazí data předaná v intentu
     * @param intent - zdroj dat
     */
    public abstract void showData(Intent intent);

    /**
     * Provede aktualizaci dat
     *
     * @param intent - zdroj dat
     */
    public abstract void updateData(final Intent intent);
}
