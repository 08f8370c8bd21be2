package unnamed;

/**
 * Remembers the id of the selected item, -1 for none, so a selection survives a reload that may
 * reorder the items.
 */
public class SelectionHolder {
    public int selectedId = -1;

    public int getSelectedId() {
        return selectedId;
    }

    public void setSelectedId(int selectedId) {
        this.selectedId = selectedId;
    }

    /**
     * Returns the index of the selected id in ids. When it is not there, the selection moves to
     * the first id if fallbackToFirst is set and ids is not empty; otherwise it is cleared and -1
     * is returned.
     */
    public int findIndex(int[] ids, boolean fallbackToFirst) {
        if (selectedId != -1) {
            for (int i = 0; i < ids.length; i++) {
                if (ids[i] == selectedId) return i;
            }
        }
        if (fallbackToFirst && ids.length > 0) {
            selectedId = ids[0];
            return 0;
        }
        selectedId = -1;
        return -1;
    }
}
