/*
 * Extends the platform Menu with shared int constants for masking and shifting item bits. It also
 * re-declares setGroupDividerEnabled, and its use is limited to the library group.
 */
package menu;

import android.view.Menu;

import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public interface ExtendedMenu extends Menu {
    int USER_MASK = 0xffff;
    int NONE = 0;
    int CATEGORY_CONTAINER = 0xffff0000;
    int CATEGORY_SHIFT = 16;
    int SUPPORTED_MODIFIERS_MASK = 69647;
    int ACTION_FLAG = 4;

    @Override
    void setGroupDividerEnabled(boolean groupDividerEnabled);
}
