/*
 * Lists three progress backgrounds, each returning its own progress image path;
 * SharedRpcAwarePanelStyle.Normal passes that path to PageProgressLoader, and the other styles
 * ignore it.
 */
package com.cydevia.alm.shared.widget.composite;

import org.jetbrains.annotations.NotNull;

public enum SharedRpcAwarePanelBackground {
	White {
		@NotNull
        @Override
		public String getImageUrl() {
			return "/cydevia/ria/images/progress.gif";
		}
	},
	Grey {
		@NotNull
        @Override
		public String getImageUrl() {
			return "/cydevia/ria/images/progress_grey.gif";
		}
	},
	Blue {
		@NotNull
        @Override
		public String getImageUrl() {
			return "/cydevia/ria/images/progress_blue.gif";
		}
	};

	@NotNull
    public abstract String getImageUrl();
}
