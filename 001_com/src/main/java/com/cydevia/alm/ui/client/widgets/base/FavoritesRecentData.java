/*
 * GWT-serializable holder for two item lists, favorites and recent, handed to the favorites and
 * recent callback of IPortalBaseProvider.
 */
package com.cydevia.alm.ui.client.widgets.base;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.ui.client.widgets.basic.PopupButton;

import java.util.ArrayList;

public class FavoritesRecentData implements IsSerializable {
	public ArrayList<PopupButton.Item> favorites;
	public ArrayList<PopupButton.Item> recent;

	/**
	 * A no-argument constructor is required for GWT RPC serialization.
	 */
	public FavoritesRecentData() {
	}

	public FavoritesRecentData(ArrayList<PopupButton.Item> favorites, ArrayList<PopupButton.Item> recent) {
		super();
		this.favorites = favorites;
		this.recent = recent;
	}
}
