// Replacement for the maker's UI base library (com.fenrorex.moui): model marker interface.
package com.fenrorex.moui.common.mvp;

public interface IModel {
}
