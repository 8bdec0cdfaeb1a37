package menu;

import android.view.SubMenu;

import annotation.LibraryGroup;

/**
 * Adds no members; it joins the ExtendedMenu constants with the SubMenu contract.
 */
@LibraryGroup(LibraryGroup.Scope.LIBRARY_GROUP_PREFIX)
public interface ExtendedSubMenu extends ExtendedMenu, SubMenu {
}
