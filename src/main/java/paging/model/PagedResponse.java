/*
 * Plain mutable holder for one page of results: status flags, a total count, a list of PageItem
 * entries and a list of ItemTag entries. Every field is reached through a getter and setter with
 * no validation or derived state. Both nested classes are static, so they can be built without a
 * PagedResponse instance.
 */
package paging.model;

import java.util.List;

public class PagedResponse {

    /**
     * One entry of a page: a label and value plus two independent ints, rank and count; nothing
     * here sorts entries by rank or limits either number.
     */
    static public class PageItem {
        private String label;
        private String value;
        private int rank;
        private int count;

        public void setLabel(String label) {
            this.label = label;
        }

        public String getValue() {
            return value;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public int getCount() {
            return count;
        }

        public void setRank(int rank) {
            this.rank = rank;
        }

        public String getLabel() {
            return label;
        }

        public int getRank() {
            return rank;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    /**
     * A named tag with an integer level; neither field is checked for null or range.
     */
    static public class ItemTag {
        private String name;
        private int level;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getLevel() {
            return level;
        }

        public void setLevel(int level) {
            this.level = level;
        }
    }

    /**
     * Until set, each flag reads false and totalCount reads 0; totalCount is not tied to the size
     * of items.
     */
    private boolean success;
    private boolean cached;
    private boolean loading;
    private boolean enabled;
    private boolean visible;
    private int totalCount;

    /**
     * Both lists start as null, so callers must check before iterating; setters keep the caller's
     * list object, so later changes to it show through the getters.
     */
    private List<PageItem> items;
    private List<ItemTag> tags;

    public void setItems(List<PageItem> items) {
        this.items = items;
    }

    /**
     * Boolean getters use the get prefix rather than is, matching their setters.
     */
    public boolean getVisible() {
        return visible;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void setTags(List<ItemTag> tags) {
        this.tags = tags;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public List<PageItem> getItems() {
        return items;
    }

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public List<ItemTag> getTags() {
        return tags;
    }

    public boolean getCached() {
        return cached;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public void setCached(boolean cached) {
        this.cached = cached;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getLoading() {
        return loading;
    }

}
