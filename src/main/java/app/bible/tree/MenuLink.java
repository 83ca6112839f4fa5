package app.bible.tree;

import androidx.annotation.NonNull;

import app.core.App;

/**
 * A source-->target ID pair for linking menu nodes after parsing.
 */
class MenuLink {

    /**
     * For parent links the source is the child id; for child links it is the parent id.
     */
    final String source, target;

    MenuLink(String source, String target) {
        this.source = source;
        this.target = target;
    }

    @Override
    @NonNull
    public String toString() {
        return String.format(App.locale, "Src(%s) -> Dst(%s)", source, target);
    }
}
