/*
 * Abstract base for list items that have an id, text and a checked flag, ordered by id so that
 * items with a null id sort before all others.
 */
package cz.caltelix.data;

import java.util.Objects;

public abstract class DMBaseItem implements Comparable<DMBaseItem> {
    public abstract Long get_id();

    public abstract void set_id(long id);

    public abstract String getText();

    public abstract void setText(String text);

    /**
     * Items are read-only by default; subclasses override this to allow editing.
     */
    public boolean getEditable() {
        return false;
    }

    public abstract boolean getChecked();

    public abstract void setChecked(boolean isChecked);

    @Override
    public int compareTo(DMBaseItem another) {
        Long id = get_id();
        Long otherId = another.get_id();
        // Objects.equals treats two null ids as equal, so this check must come before the null
        // tests below.
        if (Objects.equals(id, otherId)) {
            return 0;
        }
        if (id == null) {
            return -1;
        }
        if (otherId == null) {
            return 1;
        }
        return id.compareTo(otherId);
    }
}
