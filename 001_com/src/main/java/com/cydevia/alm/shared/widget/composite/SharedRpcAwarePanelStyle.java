/*
 * Renders the loading indicator for an RPC-aware panel in one of three forms and reports each
 * form's height. Normal hands the background's image URL to PageProgressLoader. Small and
 * Small_With_Label always use a fixed loading image and ignore the background. A null label falls
 * back to the localized please-wait text, except in Normal, which then calls the loader overload
 * without text.
 */
package com.cydevia.alm.shared.widget.composite;

import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.links.HtmlLinkFactory;
import com.cydevia.reina.web.js.widgets.PageProgressLoader;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;

import org.jetbrains.annotations.Nullable;

/**
 * Стили отображения анимированной иконки загрузки для {@link SharedRpcAwarePanel}
 */
public enum SharedRpcAwarePanelStyle {
	/**
	 * Отображает анимированную иконку через PageProgressLoader
	 */
	Normal {
        @Override
		public void render(IHTMLBuilder builder, SharedRpcAwarePanelBackground background, @Nullable String label) {
			// A null label selects the PageProgressLoader overload that takes no text.
			if (label == null) {
				PageProgressLoader.render(builder, background.getImageUrl());
			} else {
				PageProgressLoader.render(builder, label, background.getImageUrl());
			}
		}

        @Override
		public int height() {
			return 32;
		}
	},
	/**
	 * Отображает IMG с анимацией загрузки
	 */
	Small {
        @Override
		public void render(IHTMLBuilder builder, SharedRpcAwarePanelBackground background, @Nullable String label) {
			if (label == null) {
				// Without a label, the localized please-wait string is passed in the label's
				// place.
				builder.appendImage("/cydevia/ria/images/loading16.gif", null, null, Localization.getString("definition.pleaseWait"));
			} else {
				builder.appendImage("/cydevia/ria/images/loading16.gif", null, null, label);
			}
		}

        @Override
		public int height() {
			return 16;
		}
	},
	/**
	 * Отображает TABLE с IMG и текстом загрузки
	 */
	Small_With_Label {
        @Override
		public void render(IHTMLBuilder builder, SharedRpcAwarePanelBackground background, @Nullable String label) {
			// The label is resolved first because it is used both as the cell's title and as its
			// visible text.
			label = (label == null) ? Localization.getString("definition.pleaseWait") : label;

			final HtmlTagBuilder table = builder.append().table();
	        // Automatic left and right margins center the table horizontally within its container.
	        table.attributes().style("margin-left:auto;margin-right:auto;");

			final HtmlTagBuilder tr = table.append().tag().tr();
	        final HtmlTagBuilder imageCell = tr.append().tag().td();
	        imageCell.attributes().style("vertical-align:middle;text-align:center;");

			final HtmlTagBuilder img = imageCell.append().tag().img();
	        img.attributes().src(HtmlLinkFactory.fromEncodedUrl("/cydevia/ria/images/loading16.gif"));

            HtmlTagBuilder labelCell = tr.append().tag().td();
            labelCell.attributes().style("font-family:Arial, Helvetica;font-size:13px;");
            labelCell.attributes().title(label);
            labelCell.append().text(label);

            table.finished();
		}

        @Override
		public int height() {
			return 16;
		}
	};

	/**
	 * Отображает анимированную иконку
	 * @param label Надпись
	 */
	public abstract void render(IHTMLBuilder builder, SharedRpcAwarePanelBackground background, @Nullable String label);

	public abstract int height();
}
